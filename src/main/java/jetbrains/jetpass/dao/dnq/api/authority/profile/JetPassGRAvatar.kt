/*
 * Wraps an XdGravatar and adds its email, read inside legacyTransactional. toString renders it as
 * emailAvatar[...], which shows null when no email is set.
 */
package jetbrains.jetpass.dao.dnq.api.authority.profile

import jetbrains.jetpass.api.authority.profile.GRAvatar
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdGravatar

class JetPassGRAvatar(avatar: XdGravatar, container: JetPassDAOContainer) : JetPassBaseAvatar<XdGravatar>(avatar, container), GRAvatar {

    override fun getEmail(): String? = legacyTransactional { avatar.email }

    override fun toString(): String = "emailAvatar[$email]"
}
