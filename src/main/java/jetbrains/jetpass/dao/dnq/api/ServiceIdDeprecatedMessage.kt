/*
 * Supplies a fixed warning telling callers to use service keys instead of ids.
 */
package jetbrains.jetpass.dao.dnq.api

internal object ServiceIdDeprecatedMessage:()->String {
    override fun invoke() = "Service Id is deprecated and will be removed shortly, please update to key usages"
}
