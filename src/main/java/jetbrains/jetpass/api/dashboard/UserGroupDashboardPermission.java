/*
 * Gives a user group a dashboard access level, named in getPermission().
 */
package jetbrains.jetpass.api.dashboard;

import jetbrains.jetpass.api.authority.UserGroup;

public interface UserGroupDashboardPermission extends DashboardPermission {
    UserGroup getUserGroup();
}
