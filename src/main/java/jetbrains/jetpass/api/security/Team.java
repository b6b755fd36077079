package jetbrains.jetpass.api.security;

import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.sequence.Sequence;

/**
 * The users and groups that hold a role in a project.
 *
 * @deprecated use the project team
 */
@Deprecated
public interface Team {
    Role getRole();

    Sequence<User> getUsers();

    Sequence<UserGroup> getGroups();

    int getUsersTotal();

    int getGroupsTotal();
}
