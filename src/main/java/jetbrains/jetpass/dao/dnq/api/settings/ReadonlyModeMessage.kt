/*
 * Produces, on each call, a message saying whether read-only mode was switched on or off.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import kotlin.jvm.internal.Lambda

internal class ReadonlyModeMessage(private val isReadonly: Boolean) : Lambda<String>(0), () -> String {
    override fun invoke(): String {
        // true yields "switched on", false yields "switched off".
        return "The read-only mode was switched ${if (isReadonly) "on" else "off"}"
    }
}
