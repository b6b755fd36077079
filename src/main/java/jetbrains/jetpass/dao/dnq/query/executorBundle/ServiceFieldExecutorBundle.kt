/*
 * Registers the search vocabulary for XdService entities: primary and identity fields, sortable
 * properties, predicates that take a typed value, "has" and "is" predicates, and "access" tuples.
 * All of it is set up once, in the init block, when Spring builds the component, and it fills in
 * state inherited from XdFieldExecutorBundle. Each predicate lambda gets the parsed value as `it`
 * and returns a DNQ query over XdService or one of the ServiceBy/ServicesOf helper objects. A
 * parser using this bundle can only match keywords registered here.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.exodus.query.LinkNotNull
import jetbrains.jetpass.dao.dnq.query.value.QValue
import jetbrains.jetpass.userManagement.persistence.dnq.XdCustomRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getDBName
import org.springframework.stereotype.Component

@Component
class ServiceFieldExecutorBundle : XdFieldExecutorBundle<XdService>(XdService) {
    init {
        // Both lists are extended with += rather than replaced, so any entries already present
        // stay.
        primaryFields += listOf("is", "applicationName", "vendor", "name")
        identityFields += listOf("id", "key", "name", "applicationName")
        // Services can be sorted by exactly these four properties; the other filterable fields
        // below get no sort.
        sort(XdService::name)
        sort(XdService::key)
        sort(XdService::applicationName)
        sort(XdService::version)
        queryUUID(XdService, "Service")
        // Key, home URL, base URL, URI patterns and redirect URI take the generic QValue.value,
        // while name, application name, vendor and version use service-specific value kinds. In
        // every case the lambda does an exact eq match on the stored property.
        query(XdService::key.name, QValue.value, predicateDescription = "Service with the given key") {
            XdService.query(XdService::key eq it)
        }
        query(XdService::name.name, QValue.serviceName, predicateDescription = "Services with the given name") {
            XdService.query(XdService::name eq it)
        }
        query(XdService::applicationName.name, QValue.serviceApplicationName, predicateDescription = "Services with the given application name") {
            XdService.query(XdService::applicationName eq it)
        }
        // Each "has" predicate filters XdService.all() with `ne null`, so only services whose
        // property is set match. For example, "has: vendor" skips services with no vendor.
        queryHas(XdService::applicationName.name, "Services with defined applicationName") {
            query(XdService.all(), XdService::applicationName ne null)
        }
        query(XdService::vendor.name, QValue.serviceVendor, predicateDescription = "Services provided by the given vendor") {
            XdService.query(XdService::vendor eq it)
        }
        queryHas(XdService::vendor.name, "Services with defined vendor") {
            query(XdService.all(), XdService::vendor ne null)
        }
        query(XdService::version.name, QValue.serviceVersion, predicateDescription = "Services with the given version") {
            XdService.query(XdService::version eq it)
        }
        queryHas(XdService::version.name, "Services with defined version") {
            query(XdService.all(), XdService::version ne null)
        }
        query(XdService::homeUrl.name, QValue.value, predicateDescription = "Services with the given home URL") {
            XdService.query(XdService::homeUrl eq it)
        }
        queryHas(XdService::homeUrl.name, "Services with defined homeUrl") {
            query(XdService.all(), XdService::homeUrl ne null)
        }
        query(XdService::baseUrl.name, QValue.value, predicateDescription = "Services with the given base URL") {
            XdService.query(XdService::baseUrl eq it)
        }
        queryHas(XdService::baseUrl.name, "Services with defined baseUrl") {
            query(XdService.all(), XdService::baseUrl ne null)
        }
        query(XdService::userUriPattern.name, QValue.value, predicateDescription = "Services with the given user URI pattern") {
            XdService.query(XdService::userUriPattern eq it)
        }
        queryHas(XdService::userUriPattern.name, "Services with defined user uri") {
            query(XdService.all(), XdService::userUriPattern ne null)
        }
        query(XdService::groupUriPattern.name, QValue.value, predicateDescription = "Services with the given group URI pattern") {
            XdService.query(XdService::groupUriPattern eq it)
        }
        queryHas(XdService::groupUriPattern.name, "Services with defined group uri") {
            query(XdService.all(), XdService::groupUriPattern ne null)
        }
        query(XdService::redirectUri.name, QValue.value, predicateDescription = "Services with the given redirect URI") {
            XdService.query(XdService::redirectUri eq it)
        }
        queryHas(XdService::redirectUri.name, "Services with defined redirect URI") {
            query(XdService.all(), XdService::redirectUri ne null)
        }
        query("permission", QValue.permission, predicateDescription = "Services with the given home URL") {
            // The parsed permission entity is passed to ServiceByPermissions, and that object is
            // returned as the result.
            ServiceByPermissions(it)
        }
        queryHas("permission", "Services that provide some permissions") {
            // LinkNotNull is a raw Exodus condition that takes the link's database name, so the
            // property is converted with getDBName. It matches services with at least one linked
            // permission.
            query(XdService.all(), LinkNotNull(XdService::permission.getDBName(XdService)))
        }
        query("defaultRole", QValue.roleName, predicateDescription = "Services that define the given role") {
            // The parsed role value goes to DefaultRoleServicesByName, which decides which
            // services define a matching default role.
            DefaultRoleServicesByName(it)
        }
        queryHas("defaultRole", "Services that define some default roles") {
            query(XdService.all(), LinkNotNull(XdService::defaultRoles.getDBName(XdService)))
        }
        query("resource", QValue.resource, predicateDescription = "Service that provides the given resource") {
            // The "resource" and "has: resource" predicates work like the permission pair, using
            // the resources link instead.
            ServicesContainingResource(it)
        }
        queryHas("resource", "Services that provide some resources") {
            query(XdService.all(), LinkNotNull(XdService::resources.getDBName(XdService)))
        }
        // Both flags compare the boolean with eq true, so services whose flag is false are
        // excluded.
        queryIs("verified", "All verified services", true) {
            query(XdService.all(), XdService::verified eq true)
        }
        queryIs("trusted", "All trusted services") {
            query(XdService.all(), XdService::trusted eq true)
        }
        queryHas("license", "Services with licenses") {
            // Matches services whose license is set, using the same `ne null` test as the "has"
            // predicates.
            query(XdService.all(), XdService::license ne null)
        }

        // All five tuples share the keyword "access" and differ only in which named parts they
        // take. They cover project with role, project with permission, project alone, role alone
        // and permission alone. For example, "access project: P with: R" passes the P and R
        // entities to ServicesOfProjectRole.
        tuple("access", "", "project" to QValue.project, "with" to QValue.role, true) { projectEntity, roleEntity ->
            ServicesOfProjectRole(projectEntity, roleEntity)
        }
        tuple("access", "", "project" to QValue.project, "with" to QValue.permission, true) { projectEntity, permissionEntity ->
            ServicesOfProjectPermissions(projectEntity, permissionEntity)
        }
        tuple("access", "", "project" to QValue.project, true) { projectEntity ->
            ServicesOfProject(projectEntity)
        }
        // The single-part forms use only "with", so the role or permission entity is matched
        // without a project.
        tuple("access", "", "with" to QValue.role, true) { roleEntity ->
            ServicesOfRole(roleEntity)
        }
        tuple("access", "", "with" to QValue.permission, true) { permissionEntity ->
            ServicesOfPermissions(permissionEntity)
        }
    }
}
