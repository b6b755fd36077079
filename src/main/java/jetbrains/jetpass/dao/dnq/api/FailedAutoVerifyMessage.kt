/*
 * Supplies a fixed log text for a service that failed auto-verification.
 */
package jetbrains.jetpass.dao.dnq.api

internal object FailedAutoVerifyMessage : ()->String{
    override fun invoke() = "Failed to auto-verify service"
}
