/*
 * Dashboard storage: dashboards can be changed and observed like other mutable items, and each
 * dashboard's permissions are added, removed or updated from a patch through calls that name both
 * the dashboard and the permission.
 */
package jetbrains.jetpass.dao.api.dashboard;

import jetbrains.jetpass.api.dashboard.Dashboard;
import jetbrains.jetpass.api.dashboard.DashboardPermission;
import jetbrains.jetpass.dao.api.MutableDAO;
import jetbrains.jetpass.dao.api.ObservableDAO;

public interface DashboardDAO extends MutableDAO<Dashboard>, ObservableDAO<Dashboard> {
    DashboardPermission addPermission(Dashboard dashboard, DashboardPermission permission);

    void removePermission(Dashboard dashboard, DashboardPermission permission);

    void updatePermission(Dashboard dashboard, DashboardPermission permission, DashboardPermission patch);

    /** The dashboard shown to visitors who did not log in. */
    Dashboard getGuestDashboard();
}
