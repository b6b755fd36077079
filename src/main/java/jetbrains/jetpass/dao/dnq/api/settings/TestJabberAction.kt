/*
 * Session callback that runs the stored Jabber settings' test for the given jabber value and
 * ignores the session it receives.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots

@Suppress("ClassName")
internal class TestJabberAction(private val jabber: String) : (TransientStoreSession) -> Unit {
    override fun invoke(session: TransientStoreSession) {
        XdRoots.jabberSettings.test(jabber)
    }
}
