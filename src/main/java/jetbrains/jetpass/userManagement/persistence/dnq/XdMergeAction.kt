package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType
import kotlinx.dnq.xdRequiredStringProp

/** How an entity went into its successor: merged into it or deleted in its favour. */
class XdMergeAction(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdMergeAction>() {
        val MERGE by enumField { displayName = "Merge" }
        val DELETE by enumField { displayName = "Delete" }
    }

    var displayName by xdRequiredStringProp()
}
