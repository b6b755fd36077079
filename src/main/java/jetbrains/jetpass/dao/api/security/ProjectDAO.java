/*
 * Projects can be changed, looked up by name and observed; the two deprecated methods return a
 * Team for a project id, the second one also taking a role id.
 */
package jetbrains.jetpass.dao.api.security;

import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.api.security.Team;
import jetbrains.jetpass.dao.api.MutableDAO;
import jetbrains.jetpass.dao.api.NamedDAO;
import jetbrains.jetpass.dao.api.ObservableDAO;

public interface ProjectDAO extends MutableDAO<Project>, NamedDAO<Project>, ObservableDAO<Project> {
    /**
     * @deprecated use the project team
     */
    @Deprecated
    Team getWholeTeam(String projectId);

    /**
     * @deprecated use the project team
     */
    @Deprecated
    Team getTeam(String projectId, String roleId);
}
