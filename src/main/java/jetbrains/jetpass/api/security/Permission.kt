package jetbrains.jetpass.api.security

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.Service

/**
 * The right to do an operation on a kind of entity, defined by a service. A global permission
 * applies to the whole server whatever project grants it.
 */
interface Permission : IdItem {
    val key: String

    val name: String

    val service: Service?

    val isGlobal: Boolean

    val entityType: String?

    val description: String?

    val operation: String?
}
