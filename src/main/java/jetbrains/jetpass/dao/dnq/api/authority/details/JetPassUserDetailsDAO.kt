package jetbrains.jetpass.dao.dnq.api.authority.details

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.dao.api.DataWriteException
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.authority.UserDetailsDAO
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassMutableDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassUserDetailsSecurity
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull

/**
 * Each kind of details is stored and read by its serializer, a Spring bean; the serializer of the
 * most specific type fitting an item or entity is used. Details of a kind without a serializer
 * can be read but not written.
 */
class JetPassUserDetailsDAO(container: JetPassDAOContainer) :
    JetPassMutableDAO<UserDetails, XdBaseUserDetails>(container), UserDetailsDAO {

    override val entityType = XdBaseUserDetails

    override val apiType: Class<UserDetails> = UserDetails::class.java

    override val security = JetPassUserDetailsSecurity()

    override val queryExecutor = QueryExecutor(entityType, security)

    /**
     * Looked up on every use, since the DAO exists before the Spring context has made the beans.
     */
    @Suppress("UNCHECKED_CAST")
    private val serializers: List<UserDetailsSerializer<UserDetails, XdBaseUserDetails>>
        get() = SpringUtils.context?.getBeansOfType(UserDetailsSerializer::class.java)?.values?.toList().orEmpty()
                as List<UserDetailsSerializer<UserDetails, XdBaseUserDetails>>

    private fun serializerOf(item: UserDetails) = serializers
        .filter { it.apiType.java.isInstance(item) }
        .let { fitting -> fitting.firstOrNull { s -> fitting.none { it !== s && s.apiType.java.isAssignableFrom(it.apiType.java) } } }
        ?: throw DataWriteException("User details of type ${item.javaClass.simpleName} are not supported")

    private fun serializerOf(xd: XdBaseUserDetails) = serializers
        .filter { DnqUtils.isTypeOf(xd.entity.type, it.entityType.entityType) }
        .let { fitting ->
            fitting.firstOrNull { s ->
                fitting.none { it !== s && DnqUtils.isTypeOf(it.entityType.entityType, s.entityType.entityType) && it.entityType != s.entityType }
            }
        }

    override fun wrapEntity(xd: XdBaseUserDetails): UserDetails = serializerOf(xd)?.wrapEntity(xd) ?: JetPassUserDetails(xd, container)

    override fun resolveOrNull(id: String): XdBaseUserDetails? = entityType.resolve(id)

    /**
     * Creating details needs update rights on the user they belong to.
     */
    override fun canCreate(item: UserDetails?): Boolean = security.canCreate(userOf(item))

    override fun createEntity(item: UserDetails): XdBaseUserDetails =
        persist(item, userOf(item) ?: throw EmptyFieldException(UserDetails::class.java.simpleName, "user"))

    override fun updateEntity(xd: XdBaseUserDetails, item: UserDetails) {
        (serializerOf(xd) ?: throw DataWriteException("User details of type ${xd.entity.type} are not supported")).updateEntity(xd, item)
    }

    /**
     * Stores the details as credentials of [user] for the module the details name, and fills them
     * from the item.
     */
    fun persist(details: UserDetails, user: XdUser): XdBaseUserDetails {
        val serializer = serializerOf(details)
        val module = details.authModuleName?.let { XdAuthModule.all().firstOrNull(XdAuthModule::name eq it) }
        val xd = serializer.createEntity(details, module)
        user.details.add(xd)
        serializer.updateEntity(xd, details)
        return xd
    }

    /**
     * The stored details standing for the same account as the item, or null.
     */
    fun resolveUserDetails(details: UserDetails): UserDetails? = serializerOf(details).resolveUserDetails(details)

    /**
     * Leaves out the details that the API version of the current request does not know.
     */
    fun filterAPIVersionCompatibleUserDetails(q: XdQuery<out XdBaseUserDetails>): XdQuery<XdBaseUserDetails> =
        serializers.fold(q) { acc: XdQuery<out XdBaseUserDetails>, serializer -> serializer.filterAPIVersionCompatibleUserDetails(acc) }
            .let {
                @Suppress("UNCHECKED_CAST")
                it as XdQuery<XdBaseUserDetails>
            }

    private fun userOf(item: UserDetails?): XdUser? = item?.user?.let { container.jetPassUserDAO.resolveOrNull(it) } as? XdUser
}
