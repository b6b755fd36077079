package jetbrains.jetpass.api.dashboard;

import jetbrains.jetpass.api.IdItem;

/**
 * Access to a dashboard given to a user, a group or a project team.
 */
public interface DashboardPermission extends IdItem {
    /** The access level given, by name. */
    String getPermission();
}
