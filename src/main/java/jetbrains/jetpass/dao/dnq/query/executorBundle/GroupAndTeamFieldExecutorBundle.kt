package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.dao.dnq.query.value.QValue
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filterIsInstance
import kotlinx.dnq.query.query

/**
 * Fields of the mixed query over groups and project teams. It is not a Spring component: only
 * the delegating group DAO's executor uses it.
 */
class GroupAndTeamFieldExecutorBundle : XdFieldExecutorBundle<XdAuthorityHolder>(XdAuthorityHolder) {
    init {
        primaryFields.addAll(listOf("is", "name"))
        identityFields.addAll(listOf("id", "name"))
        sort(XdAuthorityHolder::name)

        query("id", QValue.value, "Group or team with the given ID") { XdAuthorityHolder.query(XdAuthorityHolder::uuid eq it) }
        query("name", QValue.value, "Groups and teams with the given name") { XdAuthorityHolder.query(XdAuthorityHolder::name eq it) }
        queryIs("team", "Project teams") { XdAuthorityHolder.all().filterIsInstance(XdProjectTeam) }
        queryIs("group", "User groups") { XdAuthorityHolder.all().filterIsInstance(XdBaseUserGroup) }
    }
}
