package jetbrains.jetpass.userManagement.persistence.feature

import java.util.concurrent.ConcurrentHashMap
import mu.KLogging

/**
 * A feature of the server that an administrator can switch on or off, stored by [key] (see
 * XdHubFeature). [T] marks the code the flag belongs to, so typed wrappers keep flags apart.
 * A scoped flag can be enabled for some groups and teams only; a hidden flag is shown only on
 * request. [onChange] runs [changeHandler] when the stored state changes.
 * Every flag registers itself on creation and is then found by [find] and listed by [values].
 */
open class FeatureFlag<T : Any>(
        val key: String,
        val isEnabledByDefault: Boolean = false,
        val isHidden: Boolean = false,
        val isScoped: Boolean = false,
        private val changeHandler: (Boolean) -> Unit = {}
) {
    init {
        require(registry.putIfAbsent(key, this) == null) { "Feature flag $key is already registered" }
    }

    open fun onChange(enabled: Boolean) {
        logger.info { "Feature $key is ${if (enabled) "enabled" else "disabled"}" }
        changeHandler(enabled)
    }

    override fun toString() = key

    companion object : KLogging() {
        private val registry = ConcurrentHashMap<String, FeatureFlag<*>>()

        /** All registered flags, in key order. */
        val values: Iterable<FeatureFlag<*>> get() = registry.values.sortedBy { it.key }

        fun find(key: String): FeatureFlag<*>? = registry[key]
    }
}
