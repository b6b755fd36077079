/*
 * Adapts a stored XdWidget entity to the Widget API, reading each stored field inside
 * legacyTransactional. The installed version is the stored version. The latest version and the
 * accessible services come from jetPassWidgetDAO. The owner is the guest user for every widget,
 * and the archive id and repository icon URL are always null.
 */
package jetbrains.jetpass.dao.dnq.api.widget

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.widget.Widget
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassUUIDItem
import jetbrains.jetpass.dao.dnq.api.wrap
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdGuestUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdWidget

class JetPassWidget(xd: XdWidget, container: JetPassDAOContainer) :
    JetPassUUIDItem<XdWidget>(xd, container),
    Widget {

    override fun getKey(): String = legacyTransactional { xd.key }

    override fun getVersion(): String = legacyTransactional { xd.version }

    override fun getInstalledVersion(): String = getVersion()

    /**
     * The key is read in its own transaction, and the DAO lookup then runs outside it.
     */
    override fun getLatestVersion(): String? = container.jetPassWidgetDAO.getLatestVersion(legacyTransactional { xd.key })

    override fun isInstalledFromRepository(): Boolean = legacyTransactional { xd.installedFromRepository }

    override fun getManifest(): String? = legacyTransactional { xd.manifest }

    /**
     * The owner is not stored per widget; the guest user singleton is wrapped through the user
     * DAO.
     */
    override fun getOwner(): User = legacyTransactional {
        XdGuestUser.instance.wrap(container.jetPassUserDAO)
    }

    override fun isDisabled(): Boolean = legacyTransactional { xd.disabled }

    override fun getApplicationNames(): Iterable<String> = legacyTransactional { xd.applicationNames }

    /**
     * Unlike getLatestVersion, the DAO call runs inside the same transaction that reads
     * applicationNames.
     */
    override fun getAccessibleServices(): Iterable<Service> = legacyTransactional {
        container.jetPassWidgetDAO.getServicesForApplicationNames(xd.applicationNames)
    }

    override fun getCapabilities(): Iterable<String> = legacyTransactional { xd.capabilities }

    override fun getArchiveId(): String? = null

    override fun getRepositoryIconUrl(): String? = null
}
