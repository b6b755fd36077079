/*
 * Function object that writes a Long to the updater's throttler as the cooldown period in seconds.
 */
package jetbrains.jetpass.dao.dnq.api.settings

@Suppress("ClassName")
internal class CooldownPeriodSecSetter(private val updater: JetPassSettingsDAO.ThrottlingSettingsUpdater) : (Long) -> Unit {
    override fun invoke(it: Long) {
        updater.throttler.cooldownPeriodSec = it
    }
}
