/*
 * Adapts a Kotlin function with no arguments into a Runnable, discarding whatever value the
 * function returns.
 */
package jetbrains.jetpass.dao.dnq.api.permissionCache

private class Function0Runnable(private val function: () -> Any) : Runnable {
    override fun run() {
        function()
    }
}
