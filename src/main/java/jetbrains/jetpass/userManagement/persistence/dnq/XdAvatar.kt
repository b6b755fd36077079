package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdParent

/** The picture a user chose, kept by the profile. */
abstract class XdAvatar(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAvatar>()

    var profile: XdProfile by xdParent(XdProfile::avatar)

    val user: XdBaseUser get() = profile.user

    /**
     * The URL of the picture; [size] asks for a square picture of that many pixels where the
     * source can scale, [defaultUrl] is shown where the source has no picture.
     */
    abstract fun getAvatarURL(size: Int?, defaultUrl: String?): String?
}
