package jetbrains.jetpass.dao.api.security;

import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.dao.api.DAO;
import jetbrains.jetpass.sequence.Sequence;

public interface PermissionDAO extends DAO<Permission> {
    /** The permissions with the key, one per service that defines it. */
    Sequence<Permission> getByKey(String key);
}
