/*
 * Defines the value patterns that query filters use for the values that may stand in a field. Some
 * are reused from patterns declared elsewhere, and the rest are built here as
 * PropertyValuePattern. Each of those pairs a brace-wrapped placeholder and a suggestion group
 * label with one entity type and one of its properties, so suggestions come from the values that
 * property holds. Each also has an initSuggest hook: either a shared suggest function, or a lambda
 * that limits suggestions to callers whose security allows reading all users. const makes a
 * fixed-value pattern on demand instead of holding one.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.gap.filter.query.context.execute.ConstValuePattern
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore
import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdVCSUserName
import jetbrains.jetpass.userManagement.persistence.dnq.XdWidget
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalAuthModule
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.util.entityType

/**
 * Singleton holder, so every query field refers to the same pattern instances, which are built
 * once when the object is first used.
 */
object QValue {

    /**
     * Reused without change; it has no companion property pattern here.
     */
    val auditEventType = auditEventTypeQueryFieldValuePattern

    /**
     * This member shares its name with the imported entityType extension, but the patterns below
     * call that extension on a Class receiver, so they resolve to the extension and not to this
     * value.
     */
    val entityType = entityTypeQueryFieldValuePattern

    val authModule = authModuleQueryFieldValuePattern
    /**
     * Suggests the names stored on auth module entities, using the shared default suggestion
     * setup.
     */
    val authModuleName = PropertyValuePattern(
            placeholder = "{authModuleName}",
            group = "Auth Module Names",
            entityType = XdAuthModule::class.java.entityType,
            property = authModuleNameProperty,
            initSuggest = ::defaultSuggest
    )
    /**
     * Reused pattern kept between the two auth module property patterns so they read as one
     * family.
     */
    val authModuleType = authModuleTypeQueryFieldValuePattern
    /**
     * Built on XdExternalAuthModule rather than XdAuthModule, so server URL suggestions come only
     * from entities of that type.
     */
    val authModuleServerUrl = PropertyValuePattern(
            placeholder = "{authModuleServerURL}",
            group = "Auth Module Server URL",
            entityType = XdExternalAuthModule::class.java.entityType,
            property = authModuleServerUrlProperty,
            initSuggest = ::defaultSuggest
    )

    /**
     * Certificate and key store names each get their own group label, so their suggestions are
     * listed apart.
     */
    val certificateName = PropertyValuePattern(
            placeholder = "{certificateName}",
            group = "Trusted Certificate Names",
            entityType = XdCertificate::class.java.entityType,
            property = certificateNameProperty,
            initSuggest = ::defaultSuggest
    )
    val keyStoreName = PropertyValuePattern(
            placeholder = "{keyStoreName}",
            group = "SSL Key Store Names",
            entityType = XdKeyStore::class.java.entityType,
            property = keyStoreNameProperty,
            initSuggest = ::defaultSuggest
    )

    /**
     * The reused group pattern sits beside groupName, which suggests names stored on
     * XdBaseUserGroup.
     */
    val group = groupQueryFieldValuePattern
    val groupName = PropertyValuePattern(
            placeholder = "{groupName}",
            group = "Group Names",
            entityType = XdBaseUserGroup::class.java.entityType,
            property = groupNameProperty,
            initSuggest = ::defaultSuggest
    )

    /**
     * The four permission patterns below share the XdPermission entity type. They differ only in
     * placeholder, group label and property, so a change to one usually applies to all four.
     */
    val permission = permissionQueryFieldValuePattern
    val permissionEntityType = PropertyValuePattern(
            placeholder = "{permissionEntityType}",
            group = "Entity Types",
            entityType = XdPermission::class.java.entityType,
            property = permissionEntityTypeProperty,
            initSuggest = ::defaultSuggest
    )
    val permissionKey = PropertyValuePattern(
            placeholder = "{permissionKey}",
            group = "Permission Keys",
            entityType = XdPermission::class.java.entityType,
            property = permissionKeyProperty,
            initSuggest = ::defaultSuggest
    )
    val permissionName = PropertyValuePattern(
            placeholder = "{permissionName}",
            group = "Permission Names",
            entityType = XdPermission::class.java.entityType,
            property = permissionNameProperty,
            initSuggest = ::defaultSuggest
    )
    val permissionOperation = PropertyValuePattern(
            placeholder = "{permissionOperation}",
            group = "Permission Operations",
            entityType = XdPermission::class.java.entityType,
            property = permissionOperationProperty,
            initSuggest = ::defaultSuggest
    )

    /**
     * Project key and project name both read from XdProject and suggest under separate groups.
     */
    val project = projectQueryFieldValuePattern
    val projectKey = PropertyValuePattern(
            placeholder = "{projectKey}",
            group = "Project Keys",
            entityType = XdProject::class.java.entityType,
            property = projectKeyProperty,
            initSuggest = ::defaultSuggest
    )
    val projectName = PropertyValuePattern(
            placeholder = "{projectName}",
            group = "Project Names",
            entityType = XdProject::class.java.entityType,
            property = projectNameProperty,
            initSuggest = ::defaultSuggest
    )

    /**
     * Resource key, name and type all read from XdResource. Adding another resource field means
     * adding a pattern with its own placeholder and group.
     */
    val resource = resourceQueryFieldValuePattern
    val resourceKey = PropertyValuePattern(
            placeholder = "{resourceKey}",
            group = "Resource Keys",
            entityType = XdResource::class.java.entityType,
            property = resourceKeyProperty,
            initSuggest = ::defaultSuggest
    )
    val resourceName = PropertyValuePattern(
            placeholder = "{resourceName}",
            group = "Resource Names",
            entityType = XdResource::class.java.entityType,
            property = resourceNameProperty,
            initSuggest = ::defaultSuggest
    )
    val resourceType = PropertyValuePattern(
            placeholder = "{resourceType}",
            group = "Resource Types",
            entityType = XdResource::class.java.entityType,
            property = resourceTypeProperty,
            initSuggest = ::defaultSuggest
    )

    /**
     * Role key and name read from XdRole with default suggestions.
     */
    val role = roleQueryFieldValuePattern
    val roleKey = PropertyValuePattern(
            placeholder = "{roleKey}",
            group = "Role Keys",
            entityType = XdRole::class.java.entityType,
            property = roleKeyProperty,
            initSuggest = ::defaultSuggest
    )
    val roleName = PropertyValuePattern(
            placeholder = "{roleName}",
            group = "Role Names",
            entityType = XdRole::class.java.entityType,
            property = roleNameProperty,
            initSuggest = ::defaultSuggest
    )

    /**
     * The four service patterns share XdService and differ by property, placeholder and group
     * label.
     */
    val service = serviceQueryFieldValuePattern
    val serviceApplicationName = PropertyValuePattern(
            placeholder = "{serviceApplicationName}",
            group = "Application Names",
            entityType = XdService::class.java.entityType,
            property = serviceApplicationNameProperty,
            initSuggest = ::defaultSuggest
    )
    val serviceName = PropertyValuePattern(
            placeholder = "{serviceName}",
            group = "Service Names",
            entityType = XdService::class.java.entityType,
            property = serviceNameProperty,
            initSuggest = ::defaultSuggest
    )
    val serviceVendor = PropertyValuePattern(
            placeholder = "{serviceVendor}",
            group = "Service Vendors",
            entityType = XdService::class.java.entityType,
            property = serviceVendorProperty,
            initSuggest = ::defaultSuggest
    )
    val serviceVersion = PropertyValuePattern(
            placeholder = "{serviceVersion}",
            group = "Service Versions",
            entityType = XdService::class.java.entityType,
            property = serviceVersionProperty,
            initSuggest = ::defaultSuggest
    )

    /**
     * Team has only the reused pattern and no property-based companions here.
     */
    val team = teamQueryFieldValuePattern

    /**
     * User-related property patterns follow. Unlike the patterns above, none of them uses
     * defaultSuggest.
     */
    val user = userQueryFieldValuePattern
    /**
     * Uses userLoginSuggest instead of defaultSuggest, so login suggestions are set up differently
     * from the other name patterns.
     */
    val userLogin = PropertyValuePattern(
            placeholder = "{userLogin}",
            group = "Logins",
            entityType = XdBaseUser::class.java.entityType,
            property = userLoginProperty,
            initSuggest = ::userLoginSuggest
    )
    /**
     * The property is given as a direct reference to XdBaseUser::visibleName rather than a shared
     * property value, and initSuggest only calls withUserIcon on its receiver.
     */
    val userName = PropertyValuePattern(
            placeholder = "{userName}",
            group = "Names",
            entityType = XdBaseUser::class.java.entityType,
            property = XdBaseUser::visibleName,
            initSuggest = { withUserIcon() }
    )
    // Options are offered only to those who may read all users; others get an empty query.
    val userCoreLogin = PropertyValuePattern(
            placeholder = "{userCoreLogin}",
            group = "Built-in Logins",
            entityType = XdLoginUserDetails::class.java.entityType,
            property = userCoreLoginProperty,
            initSuggest = {
                setFilterIsReadable {
                    // The empty-query branch is built for the pattern's entity type, so both
                    // branches yield XdQuery<XdLoginUserDetails>. If entityType above changes,
                    // change the empty-query branch with it.
                    if (daoContainer.jetPassUserDAO.security.canReadAll()) this
                    else XdLoginUserDetails::class.java.entityType.emptyQuery()
                }
            }
    )
    /**
     * Follows the same read-all gate as userCoreLogin, applied to VCS user names.
     */
    val vcsUserName = PropertyValuePattern(
            placeholder = "{vcsUserName}",
            group = "VCS User Names",
            entityType = XdVCSUserName::class.java.entityType,
            property = XdVCSUserName::name,
            initSuggest = {
                setFilterIsReadable {
                    // The emptyQuery entity type must stay XdVCSUserName, matching entityType above.
                    if (daoContainer.jetPassUserDAO.security.canReadAll()) this
                    else XdVCSUserName::class.java.entityType.emptyQuery()
                }
            }
    )
    /**
     * authEmail and profileEmail share the placeholder "{email}", the group "Emails" and the
     * entity type. They differ only in property and getOptionEntities, so editing one usually means
     * checking the other.
     */
    val authEmail = PropertyValuePattern(
            placeholder = "{email}",
            group = "Emails",
            entityType = XdEmailContact::class.java.entityType,
            property = authEmailProperty,
            initSuggest = {
                setFilterIsReadable {
                    // Inside the filter, this is the incoming query. It is returned whole only
                    // when canReadAll holds; otherwise it is swapped for an empty query, so a
                    // caller without that right sees no email suggestions at all.
                    if (daoContainer.jetPassUserDAO.security.canReadAll()) this
                    else XdEmailContact::class.java.entityType.emptyQuery()
                }
            },
            getOptionEntities = authEmailOptionEntities
    )
    /**
     * Matches authEmail in placeholder, group and read gate. Only the property and the
     * option-entity supplier differ, so the two can match different email values under one
     * placeholder.
     */
    val profileEmail = PropertyValuePattern(
            placeholder = "{email}",
            group = "Emails",
            entityType = XdEmailContact::class.java.entityType,
            property = profileEmailProperty,
            initSuggest = {
                setFilterIsReadable {
                    // Same rule and same types as authEmail. Keep the emptyQuery on XdEmailContact.
                    if (daoContainer.jetPassUserDAO.security.canReadAll()) this
                    else XdEmailContact::class.java.entityType.emptyQuery()
                }
            },
            getOptionEntities = profileEmailOptionEntities
    )
    /**
     * Applies the same read-all gate to Jabber contacts but, unlike the two email patterns, passes
     * no getOptionEntities.
     */
    val jabber = PropertyValuePattern(
            placeholder = "{jabber}",
            group = "Jabber",
            entityType = XdJabberContact::class.java.entityType,
            property = jabberProperty,
            initSuggest = {
                setFilterIsReadable {
                    // The fallback empty query is built for XdJabberContact, the pattern's own
                    // entity type, so both branches give a query of the same type.
                    if (daoContainer.jetPassUserDAO.security.canReadAll()) this
                    else XdJabberContact::class.java.entityType.emptyQuery()
                }
            }
    )

    /**
     * Suggests keys stored on XdWidget through a direct property reference, with default
     * suggestions.
     */
    val widgetKey = PropertyValuePattern(
            placeholder = "{widgetKey}",
            group = "Widget Keys",
            entityType = XdWidget::class.java.entityType,
            property = XdWidget::key,
            initSuggest = ::defaultSuggest
    )

    /**
     * General value patterns reused as they are; none of them is tied to an entity property here.
     */
    val dateTime = dateTimeQueryFieldValuePattern

    val number = numberQueryFieldValuePattern

    val value = valueQueryFieldValuePattern

    /**
     * Returns a new ConstValuePattern on each call rather than a cached instance, so two calls
     * with the same arguments give separate objects.
     */
    fun const(placeholder: String, description: String) = ConstValuePattern(placeholder, description)
}
