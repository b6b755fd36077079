/*
 * When invoked, writes the given maxFailuresPerKey straight into the throttler held by the
 * updater.
 */
package jetbrains.jetpass.dao.dnq.api.settings

internal class ThrottlingSettingsMaxFailuresPerKeySetter(private val updater: JetPassSettingsDAO.ThrottlingSettingsUpdater) : Function1<Int, Unit> {
    override operator fun invoke(maxFailuresPerKey: Int) { updater.throttler.maxFailuresPerKey = maxFailuresPerKey }
}
