/*
 * Pairs a project with a role under an inherited id; both references stay null until their setters
 * run and are kept exactly as passed, with no check that they fit together.
 */
package jetbrains.jetpass.pojo.api.security;

import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.api.security.ProjectRole;
import jetbrains.jetpass.api.security.Role;
import jetbrains.jetpass.pojo.api.PojoItem;

/**
 * A role in a project, e.g. one to grant.
 */
public class ProjectRoleImpl extends PojoItem implements ProjectRole {
    private Project project;
    private Role role;

    @Override
    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    @Override
    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }
}
