package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.OnDelete
import kotlinx.dnq.xdLink1

/**
 * A grant: [holder] (a user, group, team or service) has [role] in [project]. Made by
 * XdAuthorityHolder.addRole; deleted with its project, role or holder.
 */
class XdProjectRole(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdProjectRole>()

    var project: XdProject by xdLink1(XdProject::roles, onTargetDelete = OnDelete.CASCADE)
    var role: XdRole by xdLink1(XdRole, onTargetDelete = OnDelete.CASCADE)
    var holder: XdAuthorityHolder by xdLink1(XdAuthorityHolder::roles, onTargetDelete = OnDelete.CASCADE)
}
