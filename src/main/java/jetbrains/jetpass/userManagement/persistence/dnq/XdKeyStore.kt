package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdBlobProp
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdStringProp
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * A key store (PKCS12 or JKS content with its password) holding a client key for TLS
 * connections, e.g. to the mail server.
 */
class XdKeyStore(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdKeyStore>()

    var name by xdStringProp()
    var creationDate by xdDateTimeProp()
    var data by xdBlobProp()
    var password by xdStringProp()

    /** A TLS context presenting this store's keys; the default trust store checks the server. */
    fun toSSLContext(): SSLContext {
        val bytes = data?.readBytes() ?: throw IllegalStateException("Key store ${name ?: uuid} is empty")
        val chars = password?.toCharArray()
        val store = listOf("PKCS12", "JKS").firstNotNullOfOrNull { type ->
            try {
                KeyStore.getInstance(type).apply { load(bytes.inputStream(), chars) }
            } catch (e: Exception) {
                null
            }
        } ?: throw IllegalStateException("Key store ${name ?: uuid} cannot be read")
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, chars) }
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }
}
