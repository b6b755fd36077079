package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import jetbrains.jetpass.userManagement.persistence.event.change.FieldChangeData
import jetbrains.jetpass.userManagement.persistence.event.change.IdEntityData
import jetbrains.jetpass.userManagement.persistence.event.change.LinkChangeData

import kotlinx.dnq.util.getDBName

// Ids of the entities removed from the user's "details" link across all given changes
internal val removedDetailIds: (List<Pair<XdEvent, Iterable<FieldChangeData>>>) -> Sequence<String> = {
    it.asSequence().flatMap { (_, changeData) ->
        changeData.asSequence().filterIsInstance<LinkChangeData>()
            .filter { it.fieldName == XdUser::details.getDBName(XdUser) }
            .flatMap { it.removed.asSequence() }
            .filterIsInstance<IdEntityData>()
            .map { it.id }
    }
}
