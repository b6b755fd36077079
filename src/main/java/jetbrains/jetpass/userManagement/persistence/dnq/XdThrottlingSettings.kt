package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdTextProp

/**
 * Settings of login throttling: whether it is on and the keys (logins, addresses) never throttled.
 */
class XdThrottlingSettings(entity: Entity) : XdSettings(entity) {
    companion object : XdUUIDSingletonEntityType<XdThrottlingSettings>() {
        const val TYPE = "throttling"

        override fun XdThrottlingSettings.initSingleton() = reset()
    }

    override val type: String get() = TYPE

    var enabled by xdBooleanProp()

    /** The trusted keys as stored, one per line; null clears them. */
    var whiteList by xdTextProp()
    val trustedKeys: Iterable<String> get() = whiteList?.lines()?.filter { it.isNotEmpty() }.orEmpty()

    /** Adds [key] to the trusted keys. */
    fun trust(key: String) {
        val trimmed = key.trim()
        if (trimmed.isNotEmpty() && trimmed !in trustedKeys) whiteList = (trustedKeys + trimmed).joinToString("\n")
    }

    override fun reset() {
        enabled = false
        whiteList = null
    }
}
