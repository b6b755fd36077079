package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp

/** A name a user commits under in a version control system. Several users may share one. */
class XdVCSUserName(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdVCSUserName>() {
        /** The user's VCS name [name], made when the user has none such. */
        fun findOrCreate(user: XdUser, name: String): XdVCSUserName =
                user.vcsUserNames.firstOrNull(XdVCSUserName::name eq name) ?: new {
                    this.name = name
                    this.user = user
                }
    }

    var name by xdRequiredStringProp()

    var user: XdBaseUser by xdParent(XdBaseUser::vcsUserNames)
}
