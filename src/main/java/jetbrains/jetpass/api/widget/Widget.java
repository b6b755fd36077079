package jetbrains.jetpass.api.widget;

import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.api.authority.User;

/**
 * A dashboard widget installed from an archive or from the plugin repository.
 */
public interface Widget extends IdItem {
    String getKey();

    String getVersion();

    String getInstalledVersion();

    /** The newest version in the repository, if known. */
    String getLatestVersion();

    boolean isInstalledFromRepository();

    /** The widget's manifest, as JSON. */
    String getManifest();

    User getOwner();

    Boolean isDisabled();

    Iterable<String> getApplicationNames();

    Iterable<Service> getAccessibleServices();

    Iterable<String> getCapabilities();

    String getArchiveId();

    String getRepositoryIconUrl();
}
