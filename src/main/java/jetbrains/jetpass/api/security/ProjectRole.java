package jetbrains.jetpass.api.security;

import jetbrains.jetpass.api.IdItem;

/**
 * A role granted in a project.
 */
public interface ProjectRole extends IdItem {
    Project getProject();

    Role getRole();
}
