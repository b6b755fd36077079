/*
 * Reads and changes user groups: users and subgroups as members, project roles, permission checks,
 * merging and deletion, plus lookup by name and change listeners.
 */
package jetbrains.jetpass.dao.api.authority;

import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.api.security.ProjectRole;
import jetbrains.jetpass.api.security.Resource;
import jetbrains.jetpass.dao.api.MutableDAO;
import jetbrains.jetpass.dao.api.NamedDAO;
import jetbrains.jetpass.dao.api.ObservableDAO;

public interface UserGroupDAO extends MutableDAO<UserGroup>, NamedDAO<UserGroup>, ObservableDAO<UserGroup> {
    void delete(String id);

    /** Deletes the group; its members and roles go to the successor group, if given. */
    void delete(String id, String successor);

    ProjectRole addRole(String authorityHolderId, ProjectRole projectRole);

    void removeRole(String authorityHolderID, String projectRoleID);

    UserGroup addSubgroup(String parentId, String childId);

    void removeSubgroup(String parentId, String childId);

    User addUser(String groupID, String userID);

    void removeUser(String groupID, String userID);

    /** The group every user belongs to. */
    UserGroup getRootUserGroup();

    /**
     * Checks whether the authority holder has the permission on a single resource; the next
     * overload checks it on a whole project.
     */
    boolean hasPermission(String authorityHolderId, Permission permission, Resource resource);

    boolean hasPermission(String authorityHolderId, Permission permission, Project project);

    /**
     * Merges the groups into one with the given name, description and auto-join flag, and a
     * project and a parent group given by UUID.
     */
    UserGroup merge(Iterable<UserGroup> groups, String name, String description, Boolean autoJoin,
                    String projectUUID, String parentGroupUUID);
}
