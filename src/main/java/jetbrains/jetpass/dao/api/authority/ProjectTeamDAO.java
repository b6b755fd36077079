package jetbrains.jetpass.dao.api.authority;

import jetbrains.jetpass.api.authority.ProjectTeam;
import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.dao.api.MutableDAO;
import jetbrains.jetpass.dao.api.NamedDAO;
import jetbrains.jetpass.dao.api.ObservableDAO;
import jetbrains.jetpass.dao.api.permissionCache.PermissionQuery;

public interface ProjectTeamDAO extends MutableDAO<ProjectTeam>, NamedDAO<ProjectTeam>, ObservableDAO<ProjectTeam> {
    UserGroup includeGroup(String teamId, String groupId);

    void removeGroup(String teamId, String groupId);

    /** Removes the group; with {@code keepUsers} its users stay in the team as direct members. */
    void removeGroup(String teamId, String groupId, boolean keepUsers);

    User includeUser(String teamId, String userId);

    void removeUser(String teamId, String userId);

    /** Adds the groups to the team, or with {@code absorbMembers} their users, and deletes the groups. */
    ProjectTeam absorbGroups(ProjectTeam team, boolean absorbMembers, Iterable<UserGroup> groups);

    PermissionQuery getPermissionQuery(String authorityHolderId);
}
