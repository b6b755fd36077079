package jetbrains.jetpass.userManagement.persistence.event

import java.io.InputStream
import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdEndUserAgreement
import jetbrains.jetpass.userManagement.persistence.dnq.XdEndUserAgreementConsent
import jetbrains.jetpass.userManagement.persistence.dnq.XdHistoryUUID
import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdSshPublicKey
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdVCSUserName
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdPermanentToken
import jetbrains.jetpass.userManagement.persistence.event.change.AggregationChangeData
import jetbrains.jetpass.userManagement.persistence.event.change.EntityData
import jetbrains.jetpass.userManagement.persistence.event.change.EventData
import jetbrains.jetpass.userManagement.persistence.event.change.EventKind
import jetbrains.jetpass.userManagement.persistence.event.change.FieldChangeData
import jetbrains.jetpass.userManagement.persistence.event.change.IdEntityData
import jetbrains.jetpass.userManagement.persistence.event.change.LinkChangeData
import jetbrains.jetpass.userManagement.persistence.event.change.PropertyChangeData
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdField
import kotlinx.dnq.XdModel

/** Parts of field names whose values are never written to the audit log, only the fact they changed. */
private val SECRET_PARTS = listOf("password", "secret", "salt", "md5", "verificationKey")

private const val UUID = "uuid"

/**
 * Records the changes of entities of [type] (and its subtypes). Entities that are UUID objects get
 * events of their own; any other entity is part of an owner (its parent, up to the nearest UUID
 * object), and its changes are recorded as an update of that owner, nested under the owner's child
 * link ([AggregationChangeData]).
 */
abstract class EntityEventHandler(private val type: () -> XdEntityType<*>) : EventHandler {
    override var ignoredFields: List<String> = emptyList()

    override fun isApplicable(change: TransientEntityChange) = XdModel.isTypeOf(change.entity.type, type().entityType)

    override fun handle(change: TransientEntityChange, container: EventTypeDescriptorManager): Iterable<EventData> {
        val changes = fieldChanges(change)
        val entity = change.entity
        if (isOwner(entity)) {
            if (change.changeType == EntityChangeType.UPDATE && changes.isEmpty()) return emptyList()
            val kind = when (change.changeType) {
                EntityChangeType.ADD -> EventKind.CREATE
                EntityChangeType.UPDATE -> EventKind.UPDATE
                EntityChangeType.REMOVE -> EventKind.REMOVE
            }
            val id = uuidOf(entity, change)
            return listOf(EventData(kind, entity.type, id, id, presentation(entity, change), changes))
        }
        if (changes.isEmpty()) return emptyList()
        // Climbs to the owner, wrapping the changes in one aggregation per level.
        var child = entity
        var childChange: TransientEntityChange? = change
        var nested: List<FieldChangeData> = changes
        while (!isOwner(child)) {
            val (parent, linkName) = parentOf(child, childChange) ?: return emptyList()
            nested = listOf(AggregationChangeData(linkName, nested))
            child = parent
            childChange = null
        }
        val id = uuidOf(child, null)
        return listOf(EventData(EventKind.UPDATE, child.type, id, id, presentation(child, null), nested))
    }

    /** The text the target is shown as: its name, login, key or fingerprint, else its id. */
    protected open fun presentation(entity: Entity, change: TransientEntityChange?): String? =
            PRESENTATION_FIELDS.firstNotNullOfOrNull { valueOf(entity, change, it)?.toString() } ?: entity.id.toString()

    /** The recorded property and link changes, without ignored fields. */
    private fun fieldChanges(change: TransientEntityChange): List<FieldChangeData> {
        val entity = change.entity
        val removed = change.changeType == EntityChangeType.REMOVE
        val properties = change.oldValues.keys.filter { it !in ignoredFields }.map { name ->
            val secret = SECRET_PARTS.any { name.contains(it, ignoreCase = true) }
            PropertyChangeData(name,
                    if (secret) null else text(change.oldValues[name]),
                    if (secret || removed) null else text(entity.getProperty(name)))
        }
        val links = change.changedLinks.values.filter { it.linkName !in ignoredFields && !isParentLink(entity, it.linkName) }.map {
            LinkChangeData(it.linkName, it.addedEntities.map(::entityData), it.removedEntities.map(::entityData))
        }
        return properties + links
    }

    private fun isParentLink(entity: Entity, dbName: String) = fields(entity).any { it.parent && it.dbName == dbName }

    companion object {
        private val PRESENTATION_FIELDS = listOf("name", "login", "key", "fingerPrint", "address", "email", "jabber")

        private fun fields(entity: Entity): Collection<XdField> =
                if (XdModel[entity.type] == null) emptyList() else XdModel.fieldsOf(entity).values

        /** UUID objects have events of their own; everything else belongs to one. */
        private fun isOwner(entity: Entity) = XdModel.isTypeOf(entity.type, XdUUIDObject.entityType) || fields(entity).none { it.parent }

        /** A value as it is now, or as it was before the change removed the entity. */
        private fun valueOf(entity: Entity, change: TransientEntityChange?, name: String): Any? =
                entity.getProperty(name) ?: change?.oldValues?.get(name)

        private fun uuidOf(entity: Entity, change: TransientEntityChange?) = valueOf(entity, change, UUID)?.toString() ?: entity.id.toString()

        private fun text(value: Any?): String? = when (value) {
            null -> null
            is ByteArray, is InputStream -> "<binary>"
            else -> value.toString()
        }

        private fun entityData(entity: Entity): EntityData {
            val presentation = PRESENTATION_FIELDS.firstNotNullOfOrNull { entity.getProperty(it)?.toString() }
            val uuid = entity.getProperty(UUID)?.toString()
            return if (uuid != null) IdEntityData(entity.type, uuid, presentation) else EntityData(entity.type, presentation)
        }

        /** The parent of a child entity and the DB name of the parent's link that holds it. */
        private fun parentOf(child: Entity, change: TransientEntityChange?): Pair<Entity, String>? {
            val childFields = fields(child)
            val (parentField, parent) = childFields.filter { it.parent }.firstNotNullOfOrNull { f ->
                (child.getLinks(f.dbName).firstOrNull() ?: change?.changedLinks?.get(f.dbName)?.removedEntities?.firstOrNull())?.let { f to it }
            } ?: return null
            val links = fields(parent).filter { it.child }
            // The link that holds the child now; for a removed child the synced opposite, else one of its type.
            val link = links.firstOrNull { child in parent.getLinks(it.dbName) }
                    ?: parentField.opposite?.let { opposite -> links.firstOrNull { it.name == opposite } }
                    ?: links.firstOrNull { f -> f.target?.invoke()?.let { XdModel.isTypeOf(child.type, it.entityType) } == true }
                    ?: return null
            return parent to link.dbName
        }
    }
}

/** Any UUID object without a handler of its own. */
class UUIDObjectEventHandler : EntityEventHandler({ XdUUIDObject }) {
    override fun isApplicable(change: TransientEntityChange) = super.isApplicable(change) &&
            OWN_HANDLERS.none { XdModel.isTypeOf(change.entity.type, it().entityType) }

    companion object {
        private val OWN_HANDLERS = listOf({ XdDefaultRole }, { XdProject }, { XdProjectTeam })
    }
}

class JPAvatarEventHandler : EntityEventHandler({ XdAvatar })

class JPDefaultRoleEventHandler : EntityEventHandler({ XdDefaultRole })

class JPUserProfileEventHandler : EntityEventHandler({ XdProfile })

class EndUserAgreementConsentEventHandler : EntityEventHandler({ XdEndUserAgreementConsent })

class EndUserAgreementEventHandler : EntityEventHandler({ XdEndUserAgreement })

class HistoryUUIDEventHandler : EntityEventHandler({ XdHistoryUUID })

class JPVCSUserNameEventHandler : EntityEventHandler({ XdVCSUserName })

class JPSshPublicKeyEventHandler : EntityEventHandler({ XdSshPublicKey })

class PermanentTokenEventHandler : EntityEventHandler({ XdPermanentToken })

class JPContactEventHandler : EntityEventHandler({ XdContact })

class ProjectEventHandler : EntityEventHandler({ XdProject })

/** A project team is shown as its project's team. */
class ProjectTeamEventHandler : EntityEventHandler({ XdProjectTeam }) {
    override fun presentation(entity: Entity, change: TransientEntityChange?): String? =
            XdModel.fieldsOf(entity)["project"]?.let { entity.getLinks(it.dbName).firstOrNull() }?.getProperty("name")
                    ?.let { "$it team" } ?: super.presentation(entity, change)
}
