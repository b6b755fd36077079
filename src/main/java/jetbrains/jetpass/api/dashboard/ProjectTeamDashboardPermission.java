/*
 * Gives a project team a dashboard access level, named in getPermission().
 */
package jetbrains.jetpass.api.dashboard;

import jetbrains.jetpass.api.authority.ProjectTeam;

public interface ProjectTeamDashboardPermission extends DashboardPermission {
    ProjectTeam getProjectTeam();
}
