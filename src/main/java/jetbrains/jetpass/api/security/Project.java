package jetbrains.jetpass.api.security;

import jetbrains.jetpass.api.NamedItem;
import jetbrains.jetpass.api.authority.ProjectTeam;
import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.sequence.Sequence;

/**
 * A project: resources of services, a team and the roles granted in it. Roles granted in the
 * global project apply in every project.
 */
public interface Project extends NamedItem {
    String getKey();

    String getDescription();

    String getIconUrl();

    /** The icon as a data URI, when one is stored. */
    String getIcon();

    boolean isDefaultIcon();

    Sequence<Resource> getResources();

    Boolean isArchived();

    /** The roles granted in this project. */
    Sequence<ProjectRole> getProjectRoles();

    /** The roles granted in this project and in the global project. */
    Sequence<ProjectRole> getTransitiveProjectRoles();

    ProjectTeam getTeam();

    User getOwner();

    Boolean isMyFavorite();

    boolean isGlobal();

    String getDashboard();
}
