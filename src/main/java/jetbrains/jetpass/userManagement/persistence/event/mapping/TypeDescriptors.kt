/*
 * Builds the TypeDescriptor for each persistent entity type and publishes each as a Spring bean,
 * so a stored type can be mapped to its API type and a stored field name to its API field name.
 * Several field lists are built once and shared by a pair of descriptors (user and guest, group
 * and all-users group, role and default role, project and global project), so each pair shows the
 * same fields. The contact descriptors become the children of the profile's contact fields, and
 * the profile descriptor is in turn the child of the user's "profile" field while also being a
 * bean of its own. Through mapped, a plain string names a field shown under its stored name, and a
 * pair renames it; stored fields left out get no descriptor.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.authority.Profile
import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.api.authority.profile.JabberContact
import jetbrains.jetpass.api.dashboard.Dashboard
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.api.security.Resource
import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.api.metrics.Metrics
import jetbrains.jetpass.api.settings.BackupSettings
import jetbrains.jetpass.api.settings.ClientCertAuthSettings
import jetbrains.jetpass.api.settings.ImportSettings
import jetbrains.jetpass.api.settings.InternalSettings
import jetbrains.jetpass.api.settings.JabberSettings
import jetbrains.jetpass.api.settings.LicenseSettings
import jetbrains.jetpass.api.settings.PublicSettings
import jetbrains.jetpass.api.settings.SMTPSettings
import jetbrains.jetpass.api.settings.ThrottlingSettings
import jetbrains.jetpass.api.ssl.Certificate
import jetbrains.jetpass.api.ssl.KeyStore
import jetbrains.jetpass.api.widget.Widget
import jetbrains.jetpass.userManagement.persistence.dnq.XdAllUsersGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboard
import jetbrains.jetpass.userManagement.persistence.dnq.XdThrottlingSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdSMTPSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdMetrics
import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdInternalSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdImportSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdClientCertAuthSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate
import jetbrains.jetpass.userManagement.persistence.dnq.XdBackupSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdGlobalProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdGuestUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdWidget
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * The TypeDescriptor beans: which API type each persistent type is shown as in audit events and
 * error messages, and which of its stored fields the API shows.
 */
@Configuration(proxyBeanMethods = false)
class TypeDescriptors {
    /**
     * Both "email" and "verified" are plain strings, so mapped keeps the stored name as the API
     * name; this descriptor serves as children for both "email" and "unverifiedEmail" of the
     * profile.
     */
    private val emailContact = TypeDescriptor(XdEmailContact.entityType, EmailContact::class.java, mapped("email", "verified"))
    /**
     * Must stay declared above profile, like emailContact, because property initializers run top
     * to bottom and profile reads both.
     */
    private val jabberContact = TypeDescriptor(XdJabberContact.entityType, JabberContact::class.java, mapped("jabber", "verified"))
    /**
     * The MappedFieldDescriptor arguments pass through mapped unchanged, which is how a field gets
     * children; "avatar" and "locale" become same-name fields without children.
     */
    private val profile = TypeDescriptor(XdProfile.entityType, Profile::class.java, mapped(
            MappedFieldDescriptor("email", "email", emailContact), MappedFieldDescriptor("unverifiedEmail", "unverifiedEmail", emailContact),
            MappedFieldDescriptor("jabber", "jabber", jabberContact), "avatar", "locale"))
    /**
     * The pair stores vcsUserNames but shows it as VCSUserNames; the "profile" field carries the
     * profile descriptor, so changes inside the profile and its contacts can be described field by
     * field.
     */
    private val userFields = mapped("login", "name", "banned", "banReason", "groups", "details", "licenses",
            "sshPublicKeys", "vcsUserNames" to "VCSUserNames", "favoriteProjects", MappedFieldDescriptor("profile", "profile", profile))
    /**
     * subGroups is stored with a capital G and shown as subgroups; every other group field keeps
     * its name.
     */
    private val groupFields = mapped("name", "description", "users", "parent", "subGroups" to "subgroups", "autoJoin", "project", "icon")
    /**
     * Shared by roleDescriptor and defaultRoleDescriptor, so both role kinds show the same four
     * fields.
     */
    private val roleFields = mapped("key", "name", "description", "permissions")
    /**
     * Shared by the ordinary and the global project, both shown as Project.
     */
    private val projectFields = mapped("key", "name", "description", "archived", "resources", "owner", "icon")

    /**
     * The user and the guest differ only in persistent type: both are shown as User with the same
     * list, and each TypeDescriptor builds its own name index from it.
     */
    @Bean fun userDescriptor() = TypeDescriptor(XdUser.entityType, User::class.java, userFields)
    @Bean fun guestDescriptor() = TypeDescriptor(XdGuestUser.entityType, User::class.java, userFields)
    /**
     * Returns the very instance already nested under the user's "profile" field, so both lookups
     * describe profile fields the same way.
     */
    @Bean fun profileDescriptor() = profile
    @Bean fun groupDescriptor() = TypeDescriptor(XdUserGroup.entityType, UserGroup::class.java, groupFields)
    @Bean fun allUsersGroupDescriptor() = TypeDescriptor(XdAllUsersGroup.entityType, UserGroup::class.java, groupFields)
    /**
     * The team is shown with its members, member groups and project, all under their stored names.
     */
    @Bean fun teamDescriptor() = TypeDescriptor(XdProjectTeam.entityType, ProjectTeam::class.java, mapped("users", "groups", "project"))
    /**
     * authSetting is shown as authModule; unlike the login details below, password details list no
     * "login" field, so a login change here is not shown.
     */
    @Bean fun passwordDetailsDescriptor() = TypeDescriptor(XdPasswordUserDetails.entityType, UserDetails::class.java, mapped("user", "authSetting" to "authModule", "email"))
    @Bean fun loginDetailsDescriptor() = TypeDescriptor(XdLoginUserDetails.entityType, UserDetails::class.java, mapped("user", "authSetting" to "authModule", "login", "email"))
    /**
     * The largest list; every entry is a plain string, so no service field is renamed.
     */
    @Bean fun serviceDescriptor() = TypeDescriptor(XdService.entityType, Service::class.java, mapped("key", "name", "homeUrl", "baseUrls",
            "redirectUris", "applicationName", "vendor", "version", "releaseDate", "trusted", "resources", "permissions", "defaultRoles", "icon"))
    @Bean fun roleDescriptor() = TypeDescriptor(XdRole.entityType, Role::class.java, roleFields)
    @Bean fun defaultRoleDescriptor() = TypeDescriptor(XdDefaultRole.entityType, Role::class.java, roleFields)
    @Bean fun permissionDescriptor() = TypeDescriptor(XdPermission.entityType, Permission::class.java, mapped("key", "name", "description", "global", "service"))
    @Bean fun projectDescriptor() = TypeDescriptor(XdProject.entityType, Project::class.java, projectFields)
    @Bean fun globalProjectDescriptor() = TypeDescriptor(XdGlobalProject.entityType, Project::class.java, projectFields)
    /**
     * holder is stored on the project role but shown as owner.
     */
    @Bean fun projectRoleDescriptor() = TypeDescriptor(XdProjectRole.entityType, ProjectRole::class.java, mapped("role", "project", "holder" to "owner"))
    @Bean fun resourceDescriptor() = TypeDescriptor(XdResource.entityType, Resource::class.java, mapped("key", "name", "homeUrl", "service", "project"))
    @Bean fun licenseDescriptor() = TypeDescriptor(XdLicenseSettings.entityType, LicenseSettings::class.java, mapped("licenseName", "licenseKey", "service", "users", "autoJoinGroups"))
    @Bean fun publicSettingsDescriptor() = TypeDescriptor(XdPublicSettings.entityType, PublicSettings::class.java, mapped("locale", "companyLogo", "loginMessage", "emailVerificationRequired"))
    @Bean fun internalSettingsDescriptor() = TypeDescriptor(XdInternalSettings.entityType, InternalSettings::class.java, mapped("sessionInterval", "rememberMeInterval", "hashAnonymization"))
    /**
     * sslKeyStore is shown as keyStore; the other SMTP fields keep their names.
     */
    @Bean fun smtpSettingsDescriptor() = TypeDescriptor(XdSMTPSettings.entityType, SMTPSettings::class.java, mapped("enabled", "host", "port", "protocol", "from", "login", "sslKeyStore" to "keyStore"))
    @Bean fun jabberSettingsDescriptor() = TypeDescriptor(XdJabberSettings.entityType, JabberSettings::class.java, mapped("enabled", "host", "port", "serviceName", "login"))
    @Bean fun backupSettingsDescriptor() = TypeDescriptor(XdBackupSettings.entityType, BackupSettings::class.java, mapped("archiveType", "backupFolder", "namePrefix", "cronExpression", "countToKeep"))
    @Bean fun importSettingsDescriptor() = TypeDescriptor(XdImportSettings.entityType, ImportSettings::class.java, mapped("importFolder"))
    @Bean fun throttlingSettingsDescriptor() = TypeDescriptor(XdThrottlingSettings.entityType, ThrottlingSettings::class.java, mapped("enabled", "whiteList"))
    @Bean fun clientCertSettingsDescriptor() = TypeDescriptor(XdClientCertAuthSettings.entityType, ClientCertAuthSettings::class.java, mapped("certificateHeader"))
    @Bean fun keyStoreDescriptor() = TypeDescriptor(XdKeyStore.entityType, KeyStore::class.java, mapped("name"))
    @Bean fun certificateDescriptor() = TypeDescriptor(XdCertificate.entityType, Certificate::class.java, mapped("name", "disabled"))
    /**
     * mapped() with no arguments gives an empty list, so getFieldDescriptor answers null for every
     * metrics field while the type itself still maps to Metrics.
     */
    @Bean fun metricsDescriptor() = TypeDescriptor(XdMetrics.entityType, Metrics::class.java, mapped())
    @Bean fun dashboardDescriptor() = TypeDescriptor(XdDashboard.entityType, Dashboard::class.java, mapped("name", "data", "owner"))
    @Bean fun widgetDescriptor() = TypeDescriptor(XdWidget.entityType, Widget::class.java, mapped("key", "version", "disabled"))
}
