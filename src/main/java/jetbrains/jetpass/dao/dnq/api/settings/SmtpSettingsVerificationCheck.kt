/*
 * When invoked, rejects disabling SMTP while the public settings still require email verification.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.api.settings.SMTPSettings
import jetbrains.jetpass.userManagement.persistence.EmailVerificationException

internal class SmtpSettingsVerificationCheck(private val updater: JetPassSettingsDAO.SMTPSettingsUpdater, private val item: SMTPSettings) : Function0<Unit> {

    override fun invoke() {
        // Only an explicit false triggers the error, so a null enabled value passes this check.
        if (item.isEnabled == false && updater.dao.container.settingsDAO.getPublicSettings().isEmailVerificationRequired == true) {
            throw EmailVerificationException.verificationRequired()
        }
    }
}
