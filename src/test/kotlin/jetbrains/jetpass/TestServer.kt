package jetbrains.jetpass

import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.api.JetPassServer
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

/** One server for the whole test run: the store and the Spring context are global to the JVM. */
object TestServer {
    val server: JetPassServer by lazy { JetPassServer() }

    val api: JetPassDAOContainer get() = server.container

    fun <T> asAdmin(block: () -> T): T = server.asAdmin(block)

    fun <T> asPrincipal(principal: XdAuthorityHolder?, block: () -> T): T = server.principalManager.runAs(principal, block)

    fun <T> transaction(block: () -> T): T = server.let { legacyTransactional { block() } }

    /**
     * A user already in the store, put there as the roots' admin is: through the entity model,
     * not through the DAO, whose licence check refuses every new user.
     */
    fun storedUser(login: String): XdUser = transaction { XdUser.all().query(XdUser::login eq login).firstOrNull() ?: XdUser.new(login) }
}

/** A user item as an API client sends it: only the fields given are set. */
class UserItem(private val userLogin: String? = null, private val userName: String? = null, private val banned: Boolean? = null) : User {
    override val id get() = ""
    override fun getName() = userName
    override fun getLogin() = userLogin
    override fun getProjectRoles() = null
    override fun getProfile() = null
    override fun getContacts() = null
    override fun getGroups() = null
    override fun getTeams() = null
    override fun getTransitiveTeams() = null
    override fun getDetails() = null
    override fun getVCSUserNames() = null
    override fun getSshPublicKeys() = null
    override fun getLicenses() = null
    override fun getRefreshTokens() = null
    override fun getApprovedScopes() = null
    override fun getPermanentTokens() = null
    override fun isBanned() = banned
    override fun getBanReason() = null
    override fun getCreationTime() = null
    override fun isGuest() = null
    override fun getFavoriteProjects() = null
    override fun getEndUserAgreementConsent() = null
}

/** A group item as an API client sends it. */
class GroupItem(private val groupName: String?, override val description: String? = null, override val parent: UserGroup? = null) : UserGroup {
    override val id get() = ""
    override fun getName() = groupName
    override fun getProjectRoles() = null
    override val isAutoJoin: Boolean? get() = null
    override val isAllUsers get() = false
    override val users get() = emptyList<User>()
    override val userCount: Int? get() = null
    override val iconUrl: String? get() = null
    override val subgroups get() = emptyList<UserGroup>()
    override val project get() = null
    override val ownUsers get() = emptyList<User>()
    override val teams get() = emptyList<ProjectTeam>()
}
