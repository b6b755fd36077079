package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import java.net.URI

/**
 * A resource of a service (e.g. a project of an application) placed in a project of the server.
 */
class XdResource(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdResource>() {
        /** A new resource, placed in the global project until it is moved to another. */
        override fun new(init: XdResource.() -> Unit): XdResource = super.new {
            projectLink = XdGlobalProject.instance
            init()
        }
    }

    var key by xdRequiredStringProp()
    var name by xdRequiredStringProp()
    var type by xdStringProp()
    var homeUrl by xdStringProp()
    var service: XdService by xdParent(XdService::resources)

    /** The stored project link; see [project]. */
    internal var projectLink: XdProject? by xdLink0_1(XdProject::resources, dbName = "project")

    /** The project the resource is in: the global project until one is set. */
    var project: XdProject
        get() = projectLink ?: XdGlobalProject.instance
        set(value) {
            projectLink = value
        }

    /** [homeUrl] resolved against the service's home URL (or first base URL) when it is relative. */
    val absoluteHomeURL: String?
        get() = homeUrl?.let { url ->
            try {
                if (URI(url).isAbsolute) return url
                val base = service.homeUrl ?: service.baseURLs.firstOrNull() ?: return url
                URI(if (base.endsWith("/")) base else "$base/").resolve(url.removePrefix("/")).toString()
            } catch (e: Exception) {
                url
            }
        }
}
