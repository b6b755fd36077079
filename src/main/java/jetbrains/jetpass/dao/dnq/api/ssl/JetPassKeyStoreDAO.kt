/*
 * Read-only DAO for key stores: it resolves entities by id, wraps them as JetPassKeyStore, and
 * queries through a QueryExecutor that uses low-level access security.
 */
package jetbrains.jetpass.dao.dnq.api.ssl

import jetbrains.jetpass.api.ssl.KeyStore
import jetbrains.jetpass.dao.api.ssl.KeyStoreDAO
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassReadOnlyDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassLowLevelAccessSecurity
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore

/**
 * Only administrators of the server's low-level settings may read them.
 */
class JetPassKeyStoreDAO(container: JetPassDAOContainer) : JetPassReadOnlyDAO<KeyStore, XdKeyStore>(container), KeyStoreDAO {
    override val entityType = XdKeyStore

    override val apiType: Class<KeyStore> = KeyStore::class.java

    override val security = JetPassLowLevelAccessSecurity<XdKeyStore>()

    /**
     * Declared after entityType and security because initializers run in order; placed earlier, it
     * would get them before they are set.
     */
    override val queryExecutor: QueryExecutor<XdKeyStore> = QueryExecutor(entityType, security)

    override fun resolveOrNull(id: String): XdKeyStore? = entityType.resolve(id)

    override fun wrapEntity(xd: XdKeyStore) = JetPassKeyStore(xd, container)
}
