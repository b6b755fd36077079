package jetbrains.jetpass.dao.dnq.api.security

import kotlinx.dnq.XdEntity

/**
 * A security whose create right does not depend on any parent entity.
 */
interface CreateGlobalSecurity<XD : XdEntity> : Security<XD> {
    fun canCreate(): Boolean
}
