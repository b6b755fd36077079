/*
 * Maps a permission list to a query for the services that hold any of those permissions.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.query

object ServiceByPermissions : (List<XdPermission>) -> XdQuery<XdService> by { permissions ->
    // one query per permission, united into a distinct result
    permissions.distinctUnionForPermissions(XdService) {
        // Selects services whose permissions link contains this one permission.
        XdService.all().query(XdService::permissions contains it)
    }
}
