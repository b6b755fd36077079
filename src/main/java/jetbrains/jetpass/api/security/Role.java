package jetbrains.jetpass.api.security;

import jetbrains.jetpass.api.NamedItem;
import jetbrains.jetpass.sequence.Sequence;

/**
 * A named set of permissions, granted to holders in projects.
 */
public interface Role extends NamedItem {
    String getKey();

    String getDescription();

    /**
     * @deprecated roles are no longer special for teams
     */
    @Deprecated
    boolean isTeamRole();

    Sequence<Permission> getPermissions();
}
