package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.OnDelete
import kotlinx.dnq.xdChild0_1
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdStringProp
import org.joda.time.DateTime

/** One set of credentials of a user in one auth module ([authSetting]). */
abstract class XdBaseUserDetails(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdBaseUserDetails>()

    var user: XdUser by xdParent(XdUser::details)

    /** The module these credentials belong to; deleting it deletes them. */
    var authSetting: XdAuthModule by xdLink1(XdAuthModule, onTargetDelete = OnDelete.CASCADE)

    /** The e-mail address known to the module. */
    var email: XdEmailContact? by xdChild0_1(XdEmailContact::details)

    var lastAccessTime by xdDateTimeProp()
    var lastAccessUserAgent by xdStringProp()
    var lastAccessAddress by xdStringProp()

    /** Records a successful login with these credentials, on them and on the user. */
    fun access(context: LoginContext) {
        val now = DateTime.now()
        lastAccessTime = now
        (context as? LoginContext.Basic)?.let {
            lastAccessUserAgent = it.userAgent
            lastAccessAddress = it.remoteAddress
        }
        user.lastAccessTime = now
    }
}
