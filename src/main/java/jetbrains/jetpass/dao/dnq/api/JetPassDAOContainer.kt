/*
 * Builds one instance of each DAO, exposes them through the API getters, and translates between
 * persistent entity type names, API type names and the API objects that wrap entities. The DAOs
 * are created by property initializers, each receiving this container, and jetPassDAOs groups most
 * of them for lookup and setup. After construction, the container injects TypeDescriptors into two
 * lookup maps through setTypeDescriptors and a list into fieldExecutorBundles; afterPropertiesSet
 * then pushes that list into each grouped DAO's query executor. convert, getDAOByType and the two
 * authHolder methods use the DAO fields to turn raw entities into strings or API objects and back.
 */
package jetbrains.jetpass.dao.dnq.api

import javax.annotation.PostConstruct
import javax.inject.Inject
import javax.inject.Named

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.auth.module.dnq.metrics.AuthMetrics
import jetbrains.jetpass.dao.api.API
import jetbrains.jetpass.dao.dnq.api.authority.JetPassAuthorityHolder
import jetbrains.jetpass.dao.dnq.api.authority.JetPassUserDAO
import jetbrains.jetpass.dao.dnq.api.authority.JetPassUserGroupDAO
import jetbrains.jetpass.dao.dnq.api.authority.JetPassUserGroupDelegatingDAO
import jetbrains.jetpass.dao.dnq.api.authority.details.JetPassUserDetailsDAO
import jetbrains.jetpass.dao.dnq.api.authority.module.JetPassAuthModuleDAO
import jetbrains.jetpass.dao.dnq.api.authority.profile.JetPassBaseAvatar
import jetbrains.jetpass.dao.dnq.api.authority.profile.JetPassBaseContact
import jetbrains.jetpass.dao.dnq.api.dashboard.JetPassDashboardDAO
import jetbrains.jetpass.dao.dnq.api.event.JetPassEventDAO
import jetbrains.jetpass.dao.dnq.api.feature.JetPassFeatureDAO
import jetbrains.jetpass.dao.dnq.api.metrics.JetPassMetricsDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassPermissionDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassProjectDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassProjectRoleDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassProjectTeamDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassResourceDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassRoleDAO
import jetbrains.jetpass.dao.dnq.api.settings.JetPassMigrationDAO
import jetbrains.jetpass.dao.dnq.api.settings.JetPassSettingsDAO
import jetbrains.jetpass.dao.dnq.api.ssl.JetPassCertificateDAO
import jetbrains.jetpass.dao.dnq.api.ssl.JetPassKeyStoreDAO
import jetbrains.jetpass.dao.dnq.api.widget.JetPassWidgetDAO
import jetbrains.jetpass.dao.dnq.query.executorBundle.XdFieldExecutorBundle
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdEndUserAgreement
import jetbrains.jetpass.userManagement.persistence.dnq.XdEndUserAgreementConsent
import jetbrains.jetpass.userManagement.persistence.dnq.XdFile
import jetbrains.jetpass.userManagement.persistence.dnq.XdMergeAction
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdSshPublicKey
import jetbrains.jetpass.userManagement.persistence.dnq.XdVCSUserName
import jetbrains.jetpass.userManagement.persistence.event.EventTypeDescriptorManager
import jetbrains.jetpass.userManagement.persistence.event.mapping.TypeDescriptor
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.wrapper

import mu.KLogging

import org.springframework.beans.factory.annotation.Autowired

@Named("daoContainer")
class JetPassDAOContainer @Inject constructor(authMetrics: AuthMetrics) : API, EventTypeDescriptorManager {
    override fun getEventDAO(): JetPassEventDAO {
        return jetPassEventDAO
    }

    override fun getServiceDAO(): JetPassServiceDAO {
        return jetPassServiceDAO
    }

    override fun getResourceDAO(): JetPassResourceDAO {
        return jetPassResourceDAO
    }

    override fun getProjectRoleDAO(): JetPassProjectRoleDAO {
        return jetPassProjectRoleDAO
    }

    override fun getPermissionDAO(): JetPassPermissionDAO {
        return jetPassPermissionDAO
    }

    override fun getRoleDAO(): JetPassRoleDAO {
        return jetPassRoleDAO
    }

    override fun getUserDAO(): JetPassUserDAO {
        return jetPassUserDAO
    }

    override fun getProjectDAO(): JetPassProjectDAO {
        return jetPassProjectDAO
    }

    /**
     * Returns the delegating user group DAO, not jetPassUserGroupDAO, which is the one
     * authHolderFromEntitySecured and jetPassDAOs use.
     */
    override fun getUserGroupDAO(): JetPassUserGroupDelegatingDAO {
        return jetPassUserGroupDelegatingDAO
    }

    override fun getUserDetailsDAO(): JetPassUserDetailsDAO {
        return jetPassUserDetailsDAO
    }

    override fun getAuthModuleDAO(): JetPassAuthModuleDAO {
        return jetPassAuthModuleDAO
    }

    override fun getSettingsDAO(): JetPassSettingsDAO {
        return jetPassSettingsDAO
    }

    override fun getKeyStoreDAO(): JetPassKeyStoreDAO {
        return jetPassKeyStoreDAO
    }

    override fun getCertificateDAO(): JetPassCertificateDAO {
        return jetPassCertificateDAO
    }

    override fun getMetricsDAO(): JetPassMetricsDAO {
        return jetPassMetricsDAO
    }

    override fun getProjectTeamDAO(): JetPassProjectTeamDAO {
        return jetPassProjectTeamDAO
    }

    override fun getWidgetDAO(): JetPassWidgetDAO {
        return jetPassWidgetDAO
    }

    override fun getDashboardDAO(): JetPassDashboardDAO {
        return jetPassDashboardDAO
    }

    /**
     * Keyed by persistent type name; a later descriptor with the same persistentType replaces an
     * earlier one.
     */
    private val entityType2TypeDescriptor = HashMap<String, TypeDescriptor>()
    /**
     * Keyed by the lowercased simple class name of the API type; several persistent types can
     * share one key, so each value is a list.
     */
    private val apiType2TypeDescriptor = HashMap<String, MutableList<TypeDescriptor>>()

    /**
     * A live view of the map's keys, so every name in it is lowercase and it grows with each
     * setTypeDescriptors call.
     */
    val apiTypes: Set<String>
        get() = apiType2TypeDescriptor.keys

    @Autowired
    fun setTypeDescriptors(descriptors: List<TypeDescriptor>) {
        // Calling this twice appends the same descriptors again to the lists in
        // apiType2TypeDescriptor, while entityType2TypeDescriptor just overwrites its entries.
        descriptors.forEach { descriptor ->
            entityType2TypeDescriptor[descriptor.persistentType] = descriptor
            // For an API class named User the key is "user", which getEntityTypes relies on by
            // lowercasing its argument before lookup.
            val apiType = descriptor.apiType.simpleName.toLowerCase()
            apiType2TypeDescriptor.getOrPut(apiType, { mutableListOf() }).add(descriptor)
        }
    }

    /**
     * Unlike the map keys, the returned name keeps its original case; an unknown type such as
     * "Foo" logs a warning and comes back unchanged as "Foo".
     */
    fun getAPIType(entityType: String): String {
        val entityTypeDescriptor = entityType2TypeDescriptor[entityType]

        if (entityTypeDescriptor == null) {
            logger.warn { "API type for persistent type $entityType is undefined" }
        }
        return entityTypeDescriptor?.apiType?.simpleName ?: entityType
    }

    /**
     * A null or unregistered apiType yields an empty list rather than null; "User", "user" and
     * "USER" all match the same descriptors.
     */
    fun getEntityTypes(apiType: String?): Iterable<String> {
        return apiType?.let {
            apiType2TypeDescriptor[it.toLowerCase()]?.map { descr ->
                descr.persistentType
            } ?: emptyList<String>()
        } ?: emptyList<String>()
    }

    override fun getDescriptorForEntityType(entityType: String): TypeDescriptor? {
        return entityType2TypeDescriptor[entityType]
    }

    /**
     * Gives a string identity for any entity: a few types map to a natural field, and the rest go
     * through their DAO to the API object's id.
     */
    fun convert(entity: Entity): String {
        val xd = entity.wrapper
        // The first matching branch wins, so a subtype listed here has to come before any
        // supertype or it would take the supertype's form.
        return when (xd) {
            is XdContact -> JetPassBaseContact.toContact(xd).toString()
            is XdAvatar -> JetPassBaseAvatar.toAvatar(xd, this).toString()
            is XdBaseRole -> xd.uuid
            is XdFile -> xd.name
            is XdVCSUserName -> xd.name
            is XdSshPublicKey -> xd.fingerPrint
            is XdMergeAction -> xd.displayName
            is XdProjectTeam -> xd.uuid
            is XdEndUserAgreementConsent -> "${xd.majorVersion}.${xd.minorVersion}"
            is XdEndUserAgreement -> "${xd.majorVersion}.${xd.minorVersion}"
            else -> {
                // Resolves the runtime entity type name through XdModel, which throws if the type
                // is not registered, then finds a DAO; having no DAO raises
                // IllegalArgumentException.
                val dao = getDAOByType(XdModel.getOrThrow(xd.entity.type).entityType)
                        ?: throw IllegalArgumentException("Can't convert entity of type ${entity.type}")
                dao.wrapEntity(xd).id
            }
        }
    }

    /**
     * Scans jetPassDAOs in declaration order and returns the first DAO for which DnqUtils.isTypeOf
     * accepts the pair, so when several DAOs match, the order of that sequence decides.
     */
    fun <XD : XdEntity> getDAOByType(entityType: XdEntityType<XD>): JetPassReadOnlyDAO<out IdItem, XD>? {
        jetPassDAOs.forEach { dao ->
            if (DnqUtils.isTypeOf(entityType.entityType, dao.entityType.entityType)) {
                // TODO: is this cast safe?
                @Suppress("UNCHECKED_CAST")
                return dao as JetPassReadOnlyDAO<out IdItem, XD>
            }
        }
        // Types handled only by DAOs outside jetPassDAOs, such as the migration, feature or
        // delegating user group DAOs, end up here.
        return null
    }

    /**
     * Each supported holder type is passed to wrapIfCanReadOrNull with its own DAO, so the result
     * can be null; any other XdAuthorityHolder subtype throws.
     */
    fun authHolderFromEntitySecured(xd: XdAuthorityHolder): AuthorityHolder? {
        return when (xd) {
            is XdService -> xd.wrapIfCanReadOrNull(jetPassServiceDAO)
            is XdBaseUser -> xd.wrapIfCanReadOrNull(jetPassUserDAO)
            is XdProjectTeam -> xd.wrapIfCanReadOrNull(jetPassProjectTeamDAO)
            is XdBaseUserGroup -> xd.wrapIfCanReadOrNull(jetPassUserGroupDAO)
            else -> throw IllegalArgumentException("Can't convert authHolder of type ${xd.entity.type}")
        }
    }

    /**
     * Inverse of authHolderFromEntitySecured: null stays null, and anything else that is not a
     * supported holder throws.
     */
    fun authHolderFromAPI(authHolder: AuthorityHolder?): XdAuthorityHolder? = when (authHolder) {
        null -> null
        is JetPassAuthorityHolder<*> -> authHolder.xd
        is Service -> jetPassServiceDAO.resolveOrNull(authHolder)
        is User -> jetPassUserDAO.resolveOrNull(authHolder)
        is ProjectTeam -> jetPassProjectTeamDAO.resolveOrNull(authHolder)
        is UserGroup -> jetPassUserGroupDelegatingDAO.resolveOrNull(authHolder.id)
        else -> throw IllegalArgumentException("Can't convert authHolder of type ${authHolder.javaClass}")
    }

    /**
     * Runs after injection, when fieldExecutorBundles is set; calling it earlier would throw
     * UninitializedPropertyAccessException from the lateinit property.
     */
    @PostConstruct
    fun afterPropertiesSet() {
        // All grouped DAOs share the same list instance; DAOs outside jetPassDAOs do not receive
        // it.
        jetPassDAOs.forEach { dao -> dao.queryExecutor.fieldExecutorBundles = fieldExecutorBundles }
    }

    /**
     * Supplies the logger used by getAPIType.
     */
    companion object : KLogging()

    /**
     * Each DAO receives this while the container is still being built, so a DAO constructor that
     * read a DAO field declared further down would see null.
     */
    val jetPassServiceDAO = JetPassServiceDAO(this)
    val jetPassPermissionDAO = JetPassPermissionDAO(this)
    val jetPassUserDAO = JetPassUserDAO(this)
    val jetPassRoleDAO = JetPassRoleDAO(this)
    val jetPassProjectDAO = JetPassProjectDAO(this)
    val jetPassResourceDAO = JetPassResourceDAO(this)
    val jetPassProjectRoleDAO = JetPassProjectRoleDAO(this)
    val jetPassUserDetailsDAO = JetPassUserDetailsDAO(this)
    /**
     * The only DAO that also receives the constructor's AuthMetrics, which is otherwise not kept.
     */
    val jetPassAuthModuleDAO = JetPassAuthModuleDAO(this, authMetrics)
    val jetPassEventDAO = JetPassEventDAO(this)
    val jetPassSettingsDAO = JetPassSettingsDAO(this)
    val jetPassKeyStoreDAO = JetPassKeyStoreDAO(this)
    val jetPassCertificateDAO = JetPassCertificateDAO(this)
    val jetPassMetricsDAO = JetPassMetricsDAO(this)
    val jetPassDashboardDAO = JetPassDashboardDAO(this)
    val jetPassMigrationDAO = JetPassMigrationDAO(this)
    val jetPassWidgetDAO = JetPassWidgetDAO(this)
    val jetPassFeatureDAO = JetPassFeatureDAO(this)
    val jetPassUserGroupDAO = JetPassUserGroupDAO(this)
    val jetPassProjectTeamDAO = JetPassProjectTeamDAO(this)
    val jetPassUserGroupDelegatingDAO = JetPassUserGroupDelegatingDAO(this)

    /**
     * Must stay below the DAO fields it lists, because Kotlin runs initializers in declaration
     * order and would otherwise put nulls into the sequence.
     */
    val jetPassDAOs: Sequence<JetPassReadOnlyDAO<out IdItem, out XdEntity>> = sequenceOf(
            jetPassRoleDAO,
            jetPassResourceDAO,
            jetPassPermissionDAO,
            jetPassProjectDAO,
            jetPassServiceDAO,
            jetPassUserDAO,
            jetPassUserGroupDAO,
            jetPassSettingsDAO,
            jetPassCertificateDAO,
            jetPassKeyStoreDAO,
            jetPassDashboardDAO,
            jetPassAuthModuleDAO,
            jetPassUserDetailsDAO,
            jetPassEventDAO,
            jetPassMetricsDAO,
            jetPassProjectRoleDAO,
            jetPassWidgetDAO,
            jetPassProjectTeamDAO
    )

    /**
     * Injected after construction, so it cannot be read in any property initializer above.
     */
    @Autowired
    lateinit var fieldExecutorBundles: List<XdFieldExecutorBundle<*>>

}
