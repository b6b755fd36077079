package jetbrains.jetpass.example

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.service.api.JetPassServer

/**
 * Starts the server, acts as its admin, creates a group and two users through the DAOs and lists
 * what the server holds. Without a licence the server refuses new users, and says so.
 */
fun main() {
    JetPassServer().use { server ->
        server.asAdmin {
            val api = server.container
            val group = api.userGroupDAO.create(NewGroup("Developers", "People who write the code"))
            println("Created group ${group.name} (id ${group.id})")
            for ((login, name) in listOf("alice" to "Alice Liddell", "bob" to "Bob Dylan")) {
                try {
                    val user = api.userDAO.create(NewUser(login, name))
                    println("Created user ${user.login}")
                } catch (e: DataAccessException) {
                    println("Creating user $login refused: ${e.message}")
                }
            }
            api.userDAO.allItems.query("login: admin").forEach { println("Found user ${it.login} (${it.name})") }
            api.userGroupDAO.allItems.forEach { println("Group ${it.name}: ${it.userCount} users") }
        }
    }
}

/** A new group as a client of the API hands it in: a name and a description. */
private class NewGroup(private val groupName: String, override val description: String) : UserGroup {
    override val id get() = ""
    override fun getName() = groupName
    override fun getProjectRoles() = null
    override val parent: UserGroup? get() = null
    override val isAutoJoin: Boolean? get() = null
    override val isAllUsers get() = false
    override val users get() = emptyList<User>()
    override val userCount: Int? get() = null
    override val iconUrl: String? get() = null
    override val subgroups get() = emptyList<UserGroup>()
    override val project get() = null
    override val ownUsers get() = emptyList<User>()
    override val teams get() = emptyList<jetbrains.jetpass.api.authority.ProjectTeam>()
}

/** A new user as a client of the API hands it in: a login and a name, nothing else set. */
private class NewUser(private val userLogin: String, private val userName: String) : User {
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
    override fun isBanned() = null
    override fun getBanReason() = null
    override fun getCreationTime() = null
    override fun isGuest() = null
    override fun getFavoriteProjects() = null
    override fun getEndUserAgreementConsent() = null
}
