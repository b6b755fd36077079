/*
 * Exposes a persisted XdResource through the Resource interface by reading each property from the
 * wrapped entity inside a legacyTransactional block. Related entities are returned as DAO wrappers
 * built with the same container.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.Resource
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassIdItem
import jetbrains.jetpass.dao.dnq.api.JetPassService
import jetbrains.jetpass.dao.dnq.api.wrapIfCanReadOrNull
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource

class JetPassResource(
    xd: XdResource, container: JetPassDAOContainer
) : JetPassIdItem<XdResource>(xd, container), Resource
{
    override fun getService(): JetPassService = legacyTransactional {
        JetPassService(xd.service, container)
    }

    // The identifier comes from the entity's uuid field.
    override val id: String get() = legacyTransactional { xd.uuid }

    override fun getKey(): String = legacyTransactional { xd.key }

    override fun getType(): String? = legacyTransactional { xd.type }

    override fun getHomeUrl(): String? = legacyTransactional { xd.absoluteHomeURL }

    override fun getName(): String = legacyTransactional { xd.name }

    override fun getProject(): Project? = legacyTransactional {
        // Unlike getService, the project goes through wrapIfCanReadOrNull with the container's
        // project DAO instead of being wrapped directly, which is why the result is nullable.
        xd.project.wrapIfCanReadOrNull(container.jetPassProjectDAO)
    }
}
