/*
 * Exposes a service entity as a read-only header item, with its uuid as the id. Each getter opens
 * its own legacy transaction, so separate reads may see different states.
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.api.HeaderItem
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

class JetPassHeaderItem(xd: XdService, container: JetPassDAOContainer): JetPassIdItem<XdService>(xd, container), HeaderItem {
    override val id: String get() = legacyTransactional { xd.uuid }
    val name: String get() = legacyTransactional { xd.name }
    val homeUrl: String? get() = legacyTransactional { xd.homeUrl }
    val iconUrl: String? get() = legacyTransactional { xd.iconURI }
    val vendor: String? get() = legacyTransactional { xd.vendor }
    val applicationName: String? get() = legacyTransactional { xd.applicationName }
}
