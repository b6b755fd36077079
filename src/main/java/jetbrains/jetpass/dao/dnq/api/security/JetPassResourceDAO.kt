/*
 * Maps API Resource objects onto stored XdResource entities, each held in an XdService's
 * resources. Creating or looking up a resource first resolves the item's service through the
 * service DAO. Creation fails without that service, while lookup falls back to the inherited
 * resolution. Updates write only non-null fields that are unset or differ, and call checkUpdatable
 * on the owning service before each such write. Key lookups run inside legacyTransactional.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.exodus.query.NodeBase
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.Resource
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.security.ResourceDAO
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassNamedMutableDAO
import jetbrains.jetpass.dao.dnq.api.checkUpdatable
import jetbrains.jetpass.dao.dnq.api.resolveOrNull
import jetbrains.jetpass.dao.dnq.api.toSequence
import jetbrains.jetpass.dao.dnq.api.wrapIfCanReadOrNull
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.query
import kotlinx.dnq.util.isDefined

open class JetPassResourceDAO(
    container: JetPassDAOContainer,
    final override val security: JetPassResourceSecurity = JetPassResourceSecurity()
) : JetPassNamedMutableDAO<Resource, XdResource>(container), ResourceDAO {

    override val entityType = XdResource

    override val apiType: Class<Resource> = Resource::class.java

    override val queryExecutor = QueryExecutor(entityType, security)

    override fun wrapEntity(xd: XdResource) = JetPassResource(xd, container)

    override fun resolveOrNull(id: String): XdResource? = entityType.resolve(id)

    /**
     * A null item, or an item without a service, passes a null service to the security check.
     */
    override fun canCreate(item: Resource?): Boolean {
        val service = item?.service?.let { resolveOrNull(it, container.jetPassServiceDAO) }
        return security.canCreate(service)
    }

    /**
     * When the item has no key, its id becomes the key. When no service resolves,
     * EmptyFieldException is thrown instead of returning the entity.
     */
    override fun createEntity(item: Resource): XdResource {
        val xd = XdResource.new()
        val service = resolveService(item)
        return when {
            service != null -> {
                service.resources.add(xd)
                xd.key = item.key ?: item.id
                xd
            }
            else -> throw EmptyFieldException(Resource::class.java.simpleName, "service")
        }
    }

    override fun nameFilter(name: String): NodeBase = (XdResource::name eq name)

    /**
     * Searches only the service's own resources. If an id is given but no uuid matches, the elvis
     * falls through to a key match. If the service is unresolved, the search goes to the parent
     * class.
     */
    override fun resolveOrNull(item: Resource): XdResource? {
        val service = resolveService(item)
        return when {
            service != null -> item.id?.let { service.resources.firstOrNull((XdResource::uuid eq it)) }
                ?: item.key?.let { service.resources.firstOrNull((XdResource::key eq it)) }
            else -> super.resolveOrNull(item)
        }
    }

    /**
     * Unchanged fields skip checkUpdatable, so resending equal values needs no permission. An
     * empty string for type or homeUrl clears it: type "" over "app" stores null.
     */
    override fun updateEntity(xd: XdResource, item: Resource) {
        item.key?.let {
            if (!xd.isDefined(XdResource::key) || it != xd.key) {
                xd.service.checkUpdatable(container.jetPassServiceDAO)
                xd.key = it
            }
        }
        item.name?.let {
            if (!xd.isDefined(XdResource::name) || it != xd.name) {
                xd.service.checkUpdatable(container.jetPassServiceDAO)
                xd.name = it
            }
        }
        item.type?.let {
            if (!xd.isDefined(XdResource::type) || it != xd.type) {
                xd.service.checkUpdatable(container.jetPassServiceDAO)
                xd.type = if (it.isEmpty()) null else it
            }
        }
        item.homeUrl?.let {
            if (!xd.isDefined(XdResource::homeUrl) || it != xd.homeUrl) {
                xd.service.checkUpdatable(container.jetPassServiceDAO)
                xd.homeUrl = if (it.isEmpty()) null else it
            }
        }
        // A project without an id is rejected. Otherwise the resource is added to that project's
        // resources.
        item.project?.let {
            val id = it.id ?: throw EmptyFieldException(Project::class.java.simpleName, "id")
            container.jetPassProjectDAO.resolve(id, true, true).resources.add(xd)
        }
    }

    /**
     * Yields null when no resource with this key belongs to the service with uuid serviceID, or
     * when it cannot be read.
     */
    fun getByKey(key: String, serviceID: String): Resource? = legacyTransactional {
        fromKey(key).firstOrNull((XdResource::service matches (XdService::uuid eq serviceID)))?.wrapIfCanReadOrNull(this)
    }

    override fun getByKey(key: String): Sequence<Resource> = legacyTransactional { fromKey(key).toSequence(this) }

    protected fun fromKey(key: String): XdQuery<XdResource> = entityType.query(XdResource::key eq key)

    /**
     * Returns null when the resource carries no service reference.
     */
    protected open fun resolveService(resource: Resource): XdService? =
        resource.service?.let { resolveOrNull(it, container.jetPassServiceDAO) }
}
