/*
 * Supplies a fixed log text reporting that a verification succeeded.
 */
package jetbrains.jetpass.dao.dnq.api

internal object SuccessfullyVerifiedMessage : ()->String{
    override fun invoke() = "Successfully verified."
}
