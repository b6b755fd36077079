/*
 * Registers the query fields for SSL key stores as a Spring component. Name is the primary field,
 * id and name identify a key store, results sort by creation date, and lookups by UUID or exact
 * name are supported.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.dao.dnq.query.value.QValue
import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore
import org.springframework.stereotype.Component

@Component
class KeyStoreFieldExecutorBundle :
    XdFieldExecutorBundle<XdKeyStore>(XdKeyStore) {

    init {
        primaryFields.addAll(listOf(XdKeyStore::name.name))
        identityFields.addAll(listOf("id", "name"))
        sort(XdKeyStore::creationDate)
        queryUUID(XdKeyStore, "SSL key store")

        queryPropertyEquals(
            XdKeyStore::name,
            QValue.keyStoreName,
            "SSL key store with the given name"
        )
    }

}
