/*
 * When invoked, assigns the given maxKeyMapSize directly to the throttler held by the updater.
 */
package jetbrains.jetpass.dao.dnq.api.settings

internal class ThrottlingSettingsMaxKeyMapSizeSetter(private val updater: JetPassSettingsDAO.ThrottlingSettingsUpdater) : Function1<Int, Unit> {
    override operator fun invoke(maxKeyMapSize: Int) { updater.throttler.maxKeyMapSize = maxKeyMapSize }
}
