package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdTextProp

/** A picture stored by the server, kept as a data URI. */
class XdDataAvatar(entity: Entity) : XdAvatar(entity) {
    companion object : XdNaturalEntityType<XdDataAvatar>()

    var data by xdTextProp()

    override fun getAvatarURL(size: Int?, defaultUrl: String?): String? = data ?: defaultUrl
}
