package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.resizeImage
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdConvertedProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** A stored file such as an icon or a logo. */
class XdFile(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdFile>()

    var name by xdRequiredStringProp()

    var mimeType by xdStringProp()

    var content by xdConvertedProp<ByteArray, ByteArray>({ it }, { it })

    /** Scales a raster image down to fit [width]×[height]; other content is left as it is. */
    fun resize(width: Int, height: Int) {
        content = resizeImage(content ?: return, mimeType, width, height)
    }
}
