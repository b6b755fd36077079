/*
 * Wraps a key store entity as KeyStore; its name is read from the entity inside
 * legacyTransactional on each access and is not held in the wrapper.
 */
package jetbrains.jetpass.dao.dnq.api.ssl

import jetbrains.jetpass.api.ssl.KeyStore
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassUUIDItem
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore

class JetPassKeyStore(xd: XdKeyStore, container: JetPassDAOContainer) : JetPassUUIDItem<XdKeyStore>(xd, container), KeyStore {
    val name: String? get() = legacyTransactional { xd.name }
}
