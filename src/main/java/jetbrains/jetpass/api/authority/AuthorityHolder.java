package jetbrains.jetpass.api.authority;

import jetbrains.jetpass.api.NamedItem;
import jetbrains.jetpass.api.security.ProjectRole;
import jetbrains.jetpass.sequence.Sequence;

/**
 * A principal that can hold roles in projects: a user, a user group, a project team or a service.
 */
public interface AuthorityHolder extends NamedItem {
    /**
     * The roles granted to this holder directly, each in one project.
     */
    Sequence<ProjectRole> getProjectRoles();
}
