package jetbrains.jetpass.api.security;

import jetbrains.jetpass.api.NamedItem;
import jetbrains.jetpass.api.Service;

/**
 * Something of a service that belongs to a project, e.g. a tracker project of the project.
 */
public interface Resource extends NamedItem {
    String getKey();

    String getType();

    String getHomeUrl();

    Service getService();

    Project getProject();
}
