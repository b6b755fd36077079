/*
 * Wraps the stored link between an authority holder, a project and a role as a ProjectRole,
 * reading each end inside legacyTransactional on every call.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.api.APIVersion
import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassUUIDItem
import jetbrains.jetpass.dao.dnq.api.isApiRequested
import jetbrains.jetpass.dao.dnq.api.authority.JetPassProjectTeam
import jetbrains.jetpass.dao.dnq.api.authority.toTeamGroup
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole

class JetPassProjectRole(xd: XdProjectRole, container: JetPassDAOContainer) : JetPassUUIDItem<XdProjectRole>(xd, container), ProjectRole {
    override fun getProject(): JetPassProject = legacyTransactional { JetPassProject(xd.project, container) }

    override fun getRole(): JetPassRole = legacyTransactional { JetPassRole(xd.role, container) }

    /**
     * The holder is looked up through the container's secured conversion; a project team is turned
     * into a team group unless the request asks for the NEW_TEAMS API.
     */
    fun getOwner(): AuthorityHolder? = legacyTransactional {
        val authority = container.authHolderFromEntitySecured(xd.holder)
        if (authority is JetPassProjectTeam && !isApiRequested(APIVersion.NEW_TEAMS))
            authority.toTeamGroup()
        else
            authority
    }

    /**
     * Renders as "owner [project <-> role]"; a null owner shows as "null" because the template
     * stringifies it.
     */
    override fun toString() = "${getOwner()?.name}" + " [${getProject().name}" + " <-> ${getRole().name}]"
}
