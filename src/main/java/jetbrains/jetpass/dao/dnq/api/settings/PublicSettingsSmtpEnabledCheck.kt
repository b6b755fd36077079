/*
 * When invoked, rejects public settings that require email verification while the stored SMTP
 * settings are not enabled.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.api.settings.PublicSettings
import jetbrains.jetpass.userManagement.persistence.EmailVerificationException

internal class PublicSettingsSmtpEnabledCheck(private val updater: JetPassSettingsDAO.PublicSettingsUpdater, private val item: PublicSettings) : Function0<Unit> {
    /**
     * Because both tests use == true, a null enabled flag counts as disabled: required=true with
     * enabled=null throws.
     */
    override fun invoke() {
        // Email verification cannot be required while SMTP is disabled
        if (item.isEmailVerificationRequired == true && updater.dao.container.settingsDAO.getSMTPSettings().isEnabled != true) throw EmailVerificationException.smtpSettingsDisabled()
    }
}
