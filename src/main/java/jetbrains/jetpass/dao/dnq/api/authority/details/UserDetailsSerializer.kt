/*
 * Describes how one kind of API user details maps to and from its persisted entity type: creating,
 * updating and wrapping entities, and resolving an item. The two API-version hooks default to
 * passing the query through unchanged and to accepting every entity, so an implementation
 * overrides them only to narrow the results.
 */
package jetbrains.jetpass.dao.dnq.api.authority.details

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

import kotlin.reflect.KClass

import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery

internal interface UserDetailsSerializer<T : UserDetails, Xd : XdBaseUserDetails> {
    val entityType: XdEntityType<Xd>
    val apiType: KClass<T>

    fun createEntity(item: T, setting: XdAuthModule?): Xd
    fun updateEntity(xd: Xd, item: T)
    fun wrapEntity(xd: Xd): T

    fun Xd.toItem(): T = wrapEntity(this)
    fun resolveUserDetails(item: T): T?
    fun filterAPIVersionCompatibleUserDetails(source: XdQuery<out XdBaseUserDetails>): XdQuery<XdBaseUserDetails> = source
    fun isAPIVersionCompatibleUserDetails(userDetails: XdBaseUserDetails): Boolean = true
}
