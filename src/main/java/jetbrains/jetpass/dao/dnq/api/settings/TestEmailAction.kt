/*
 * Session callback that runs the stored SMTP settings' test for the given address and ignores the
 * session it receives.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots

@Suppress("ClassName")
internal class TestEmailAction(private val email: String) : (TransientStoreSession) -> Unit {
    override fun invoke(session: TransientStoreSession) {
        XdRoots.smtpSettings.test(email)
    }
}
