/*
 * Gives read, write, lookup by name and change listeners for services, plus a permission query for
 * an authority holder id.
 */
package jetbrains.jetpass.dao.api;

import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.dao.api.permissionCache.PermissionQuery;

public interface ServiceDAO extends MutableDAO<Service>, NamedDAO<Service>, ObservableDAO<Service> {
    /** The permissions the service holds. */
    PermissionQuery getPermissionQuery(String authorityHolderId);
}
