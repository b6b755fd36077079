package jetbrains.jetpass.userManagement.persistence.dnq

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import java.util.UUID

/**
 * The type of entities identified by a [XdUUIDObject.uuid]. New entities get a random uuid before
 * their initializer runs; abstract kinds use it only to query and resolve.
 */
abstract class XdUUIDObjectNaturalEntityType<out T : XdUUIDObject>(entityTypeName: String? = null) : XdNaturalEntityType<T>(entityTypeName) {

    override fun new(init: T.() -> Unit): T = super.new {
        uuid = UUID.randomUUID().toString()
        init()
    }

    /** The entity of this type (or a subtype) with this uuid, or null when there is none. */
    open fun resolve(uuid: String): T? = all().firstOrNull(XdUUIDObject::uuid eq uuid)
}
