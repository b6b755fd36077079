package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.OnDelete
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.union
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.xdTextProp

/**
 * The licence of a service: the key and the name it was issued to, the users it covers and the
 * groups whose users join it. The server's own licence is [XdRoots.hubLicense]; the check of keys
 * lives in HubLicenseCache.
 */
class XdLicenseSettings(entity: Entity) : XdSettings(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdLicenseSettings>() {
        const val TYPE = "license"
    }

    override val type: String get() = TYPE

    var licenseKey by xdTextProp()
    var licenseName by xdStringProp()
    var service: XdService by xdLink1(XdService::license, onTargetDelete = OnDelete.CASCADE)
    val users: XdMutableQuery<XdBaseUser> by xdLink0_N(XdBaseUser::licenses)
    val autoJoinGroups: XdMutableQuery<XdBaseUserGroup> by xdLink0_N(XdBaseUserGroup)

    /** The users the licence covers: its own users and all users of its auto-join groups. */
    val licensedUsers: XdQuery<XdBaseUser>
        get() = autoJoinGroups.asSequence().fold<XdBaseUserGroup, XdQuery<XdBaseUser>>(users) { acc, group -> acc union group.transitiveUsers }

    /** Drops the key and the name; users and groups stay. */
    override fun reset() {
        licenseKey = null
        licenseName = null
    }
}
