/*
 * Defines typed references to the text properties of access-management entities, two queries that
 * list email contacts as options, and functions that configure a SuggestBuilder. Each reference
 * has an explicit KProperty1 type, so callers get the owning entity type and a nullable String
 * value without naming the entity class again. The suggest functions only set fields on the
 * builder they are given and build no query themselves. userLoginSuggest stores a readability
 * filter, a lambda over the builder's query, rather than filtering anything at setup time.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore
import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalAuthModule
import kotlin.reflect.KProperty1
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query

// The text properties that QValue's property patterns match values against and suggest from.

val authModuleNameProperty: KProperty1<XdAuthModule, String?> = XdAuthModule::name
/**
 * Typed on XdExternalAuthModule rather than XdAuthModule, so only external modules can be matched
 * by server URL.
 */
val authModuleServerUrlProperty: KProperty1<XdExternalAuthModule, String?> = XdExternalAuthModule::url
val certificateNameProperty: KProperty1<XdCertificate, String?> = XdCertificate::name
val keyStoreNameProperty: KProperty1<XdKeyStore, String?> = XdKeyStore::name
val groupNameProperty: KProperty1<XdBaseUserGroup, String?> = XdBaseUserGroup::name
val permissionEntityTypeProperty: KProperty1<XdPermission, String?> = XdPermission::entityType
val permissionKeyProperty: KProperty1<XdPermission, String?> = XdPermission::key
val permissionNameProperty: KProperty1<XdPermission, String?> = XdPermission::name
val permissionOperationProperty: KProperty1<XdPermission, String?> = XdPermission::operationType
val projectKeyProperty: KProperty1<XdProject, String?> = XdProject::key
val projectNameProperty: KProperty1<XdProject, String?> = XdProject::name
val resourceKeyProperty: KProperty1<XdResource, String?> = XdResource::key
val resourceNameProperty: KProperty1<XdResource, String?> = XdResource::name
val resourceTypeProperty: KProperty1<XdResource, String?> = XdResource::type
val roleKeyProperty: KProperty1<XdRole, String?> = XdRole::key
val roleNameProperty: KProperty1<XdRole, String?> = XdRole::name
val serviceApplicationNameProperty: KProperty1<XdService, String?> = XdService::applicationName
val serviceNameProperty: KProperty1<XdService, String?> = XdService::name
val serviceVendorProperty: KProperty1<XdService, String?> = XdService::vendor
val serviceVersionProperty: KProperty1<XdService, String?> = XdService::version
val userLoginProperty: KProperty1<XdBaseUser, String?> = XdBaseUser::login
/**
 * The login kept in login user details (credentials), distinct from userLoginProperty, which reads
 * the login on XdBaseUser itself.
 */
val userCoreLoginProperty: KProperty1<XdLoginUserDetails, String?> = XdLoginUserDetails::login
/**
 * authEmailProperty and profileEmailProperty are the same reference; they differ only by the
 * option query paired with them below.
 */
val authEmailProperty: KProperty1<XdEmailContact, String?> = XdEmailContact::email
val profileEmailProperty: KProperty1<XdEmailContact, String?> = XdEmailContact::email
val jabberProperty: KProperty1<XdJabberContact, String?> = XdJabberContact::jabber

/**
 * Emails given in user details (credentials), as opposed to profile emails.
 */
val authEmailOptionEntities: () -> XdQuery<XdEmailContact> = { XdEmailContact.query(XdEmailContact::details ne null) }

/**
 * Contacts reached from profiles; mapDistinct lists a contact once even when several profiles link
 * to it.
 */
val profileEmailOptionEntities: () -> XdQuery<XdEmailContact> = { XdProfile.all().mapDistinct(XdProfile::email) }

// The suggestion setups below are plain functions, so `::defaultSuggest` inside QValue is not bound
// to QValue as a receiver.

/**
 * Suggestions of a property pattern: distinct values in their natural order.
 */
fun <E : XdEntity> defaultSuggest(builder: SuggestBuilder<E>) {
    // Sets only distinct and leaves every other builder field as it was.
    builder.distinct = true
}

/**
 * Logins are offered with the user's avatar, and only to those who may read all users.
 */
fun userLoginSuggest(builder: SuggestBuilder<XdBaseUser>) = with(builder) {
    withUserIcon()
    // The lambda stores the check on the builder; nothing is filtered until the builder applies
    // it.
    setFilterIsReadable {
        // The rights check runs each time the filter is invoked. Without read-all rights, the
        // query is replaced by an empty user query, so no login is suggested at all.
        if (daoContainer.jetPassUserDAO.security.canReadAll()) this else XdBaseUser.emptyQuery()
    }
}

/**
 * Gives the lambda XdQuery<E> as its receiver, so a filter can return `this` for the unfiltered
 * query, as userLoginSuggest does.
 */
fun <E : XdEntity> SuggestBuilder<E>.setFilterIsReadable(filter: XdQuery<E>.() -> XdQuery<E>) {
    filterIsReadable = filter
}
