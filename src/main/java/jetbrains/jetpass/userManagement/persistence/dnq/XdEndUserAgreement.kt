package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdTextProp

/**
 * The end-user agreement users accept. A new major version asks every user to accept again; a
 * minor version does not.
 */
class XdEndUserAgreement(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdEndUserAgreement>()

    var settings: XdPublicSettings by xdParent(XdPublicSettings::endUserAgreement)

    var enabled by xdBooleanProp()

    /** REST clients must have accepted it too. */
    var requiredForREST by xdBooleanProp()

    var text by xdTextProp()

    var majorVersion by xdIntProp()

    var minorVersion by xdIntProp()

    var updateTime by xdDateTimeProp()
}
