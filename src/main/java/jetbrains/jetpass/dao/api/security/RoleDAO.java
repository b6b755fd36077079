package jetbrains.jetpass.dao.api.security;

import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.api.security.Role;
import jetbrains.jetpass.dao.api.MutableDAO;
import jetbrains.jetpass.dao.api.NamedDAO;
import jetbrains.jetpass.dao.api.ObservableDAO;

public interface RoleDAO extends MutableDAO<Role>, NamedDAO<Role>, ObservableDAO<Role> {
    /**
     * @deprecated use {@link #addPermission(Role, Permission)}
     */
    @Deprecated
    void addPermission(String roleId, String permissionId);

    /**
     * @deprecated use {@link #removePermission(Role, Permission)}
     */
    @Deprecated
    void removePermission(String roleId, String permissionId);

    Permission addPermission(Role role, Permission permission);

    void removePermission(Role role, Permission permission);

    /** Adds every permission of the service to the role. */
    void addServicePermissions(String roleId, String serviceID);

    void removeServicePermissions(String roleId, String serviceId);

    /** Gives the role the default permissions of the service, or of every service when null. */
    void resetPermissions(String roleId, String serviceID);

    Role merge(Iterable<Role> roles, String key, String name, String description);
}
