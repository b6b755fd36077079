package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdStringProp

/** A user's acceptance of a version of the end-user agreement. */
class XdEndUserAgreementConsent(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdEndUserAgreementConsent>()

    var user: XdUser by xdParent(XdUser::endUserAgreementConsent)

    var majorVersion by xdIntProp()

    var minorVersion by xdIntProp()

    var acceptTime by xdDateTimeProp()

    /** The address the agreement was accepted from. */
    var remoteAddress by xdStringProp()
}
