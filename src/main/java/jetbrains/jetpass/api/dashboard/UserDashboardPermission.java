/*
 * Gives a single user a dashboard access level, named in getPermission().
 */
package jetbrains.jetpass.api.dashboard;

import jetbrains.jetpass.api.authority.User;

public interface UserDashboardPermission extends DashboardPermission {
    User getUser();
}
