/*
 * Function object that writes an Int to the updater's throttler as the cooldown value.
 */
package jetbrains.jetpass.dao.dnq.api.settings

@Suppress("ClassName")
internal class CooldownValueSetter(private val updater: JetPassSettingsDAO.ThrottlingSettingsUpdater) : (Int) -> Unit {
    override fun invoke(it: Int) {
        updater.throttler.cooldownValue = it
    }
}
