/*
 * Decides read and update access to resources and narrows resource queries for the current
 * principal. A resource's parent is its service, or a fixed service given at construction. Checks
 * ask the service security first and then fall back to project security. Query filtering depends
 * on the principal: a holder of the read-service permission sees everything, a service sees its
 * own resources, and a user sees resources that pass both the service and the project checks.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.union

class JetPassResourceSecurity(
        val xdFixedService: XdService? = null
) : JetPassChildSecurity<XdResource, XdService>() {

    val projectSecurity = JetPassProjectSecurity()

    override val parentSecurity: JetPassServiceSecurity = JetPassServiceSecurity()

    /**
     * Throws on any access, so resource queries have to be narrowed through filter instead.
     */
    override val allSecured: XdQuery<XdResource> get() = throw UnsupportedOperationException()

    override fun canRead(xd: XdResource?): Boolean {
        val service = getParentItem(xd)
        return when {
            // A read permission on the service grants access regardless of project. Group
            // visibility alone grants access only if the resource's project is also readable. For
            // example, a visible service with an unreadable project gives false.
            parentSecurity.canReadByPermission(service) ->
                true
            parentSecurity.canReadByGroupVisibility(service) ->
                projectSecurity.canRead(xd?.project)
            else ->
                false
        }
    }

    /**
     * Because && binds tighter than ||, this is true if the parent service is updatable, or if the
     * resource is readable and its project is updatable.
     */
    override fun canUpdate(xd: XdResource?) =
            parentSecurity.canUpdate(getParentItem(xd)) ||
                    canRead(xd) && projectSecurity.canUpdate(xd?.project)

    override fun filter(unsecured: XdQuery<XdResource>): XdQuery<XdResource> {
        if (hasPermission(BuiltinPermission.readServicePermissionKey)) {
            return unsecured
        }

        val xdPrincipal = hubPrincipalManager.getXdPrincipal()

        return when (xdPrincipal) {
            is XdService -> {
                // A service principal gets only its own resources that also occur in the given
                // query.
                xdPrincipal.resources intersect unsecured
            }
            is XdBaseUser -> {
                val resourcesOfReadableServices =
                        XdService.getServicesVisibleByUser(xdPrincipal)
                                .asSequence()
                                .fold(emptyQuery(XdResource)) { acc, xdService ->
                                    acc union xdService.resources
                                }
                val resourcesOfReadableProjects =
                        projectSecurity.filter(XdProject.all())
                                .flatMapDistinct(XdProject::resources)

                /* intersection is performed instead of the union */
                (unsecured intersect resourcesOfReadableServices) intersect resourcesOfReadableProjects
            }
            else -> emptyQuery(XdResource)
        }
    }

    /**
     * The fixed service takes precedence, so a null child still yields a parent when one was
     * fixed.
     */
    override fun getParentItem(xdChild: XdResource?): XdService? =
            xdFixedService ?: xdChild?.service
}
