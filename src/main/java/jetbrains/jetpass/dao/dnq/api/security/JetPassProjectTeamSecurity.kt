/*
 * Grants read, update and delete on a project team exactly when the same right holds on its
 * project, by delegating to JetPassProjectSecurity. Filtering uses the principal's project read
 * permission. With global access the query is returned as it is; otherwise a team is kept only if
 * its project's uuid is among the accessible projects.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam

import kotlin.sequences.asIterable

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence

class JetPassProjectTeamSecurity(private val projectSecurity: JetPassProjectSecurity): Security<XdProjectTeam> {
    /**
     * Bean-backed container, used only to get the principal's permission query.
     */
    val daoContainer by bean<JetPassDAOContainer>()

    override fun canRead(xd: XdProjectTeam?): Boolean = projectSecurity.canRead(xd?.project)

    override fun canUpdate(xd: XdProjectTeam?): Boolean = projectSecurity.canUpdate(xd?.project)

    override fun canDelete(xd: XdProjectTeam?): Boolean = projectSecurity.canDelete(xd?.project)

    override fun filter(unsecured: XdQuery<out XdProjectTeam>) = checkPermission(unsecured) { xdPrincipal ->
        val permissionQuery = daoContainer.jetPassUserDAO.getPermissionQuery(xdPrincipal.uuid)
        val readProjectQuery = permissionQuery.withPermission(resolvePermission(BuiltinPermission.readProjectPermissionKey).id)
        when {
            readProjectQuery.canAccessGlobal() -> unsecured

            else -> {
                // Keep only teams whose project is readable
                val readProjectAccessibleProjects = readProjectQuery.accessibleProjectsUnordered
                // Teams are checked one by one in memory against the accessible project uuids,
                // then wrapped back into a query.
                unsecured.asSequence()
                    .filter { readProjectAccessibleProjects.contains(it.project.uuid) }
                    .map { it.entity }
                    .asIterable()
                    .asQuery(XdProjectTeam)
            }
        }
    }
}
