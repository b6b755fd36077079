/*
 * Holds a widget's details as plain fields with getters and setters; it checks and derives
 * nothing, so each getter returns what its setter last received, or the Java default when that
 * setter never ran.
 */
package jetbrains.jetpass.pojo.api.widget;

import java.util.List;

import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.widget.Widget;
import jetbrains.jetpass.pojo.api.PojoItem;

/**
 * A widget as described by its manifest, e.g. one listed by the widget repository.
 */
public class WidgetImpl extends PojoItem implements Widget {
    private String key;
    /**
     * version, installedVersion and latestVersion are separate strings that nothing here compares
     * or derives from one another.
     */
    private String version;
    private String installedVersion;
    private String latestVersion;
    /**
     * A primitive, so it reads false until set, while disabled below is a Boolean that reads null
     * until set.
     */
    private boolean installedFromRepository;
    /**
     * The manifest is kept as one string; nothing here parses it or fills other fields from it.
     */
    private String manifest;
    private User owner;
    private Boolean disabled;
    /**
     * The lists are kept by reference, not copied: changing a list after setting it changes what
     * the getters return, and an unset list reads null, not empty.
     */
    private List<String> applicationNames;
    private List<Service> accessibleServices;
    private List<String> capabilities;
    private String archiveId;
    private String repositoryIconUrl;

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String getInstalledVersion() {
        return installedVersion;
    }

    public void setInstalledVersion(String installedVersion) {
        this.installedVersion = installedVersion;
    }

    @Override
    public String getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    @Override
    public boolean isInstalledFromRepository() {
        return installedFromRepository;
    }

    public void setInstalledFromRepository(boolean installedFromRepository) {
        this.installedFromRepository = installedFromRepository;
    }

    @Override
    public String getManifest() {
        return manifest;
    }

    public void setManifest(String manifest) {
        this.manifest = manifest;
    }

    @Override
    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    /**
     * Returns null when setDisabled never ran, so Java code that unboxes the result in a condition
     * throws a NullPointerException on such a widget.
     */
    @Override
    public Boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public List<String> getApplicationNames() {
        return applicationNames;
    }

    public void setApplicationNames(List<String> applicationNames) {
        this.applicationNames = applicationNames;
    }

    @Override
    public List<Service> getAccessibleServices() {
        return accessibleServices;
    }

    public void setAccessibleServices(List<Service> accessibleServices) {
        this.accessibleServices = accessibleServices;
    }

    @Override
    public List<String> getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(List<String> capabilities) {
        this.capabilities = capabilities;
    }

    @Override
    public String getArchiveId() {
        return archiveId;
    }

    public void setArchiveId(String archiveId) {
        this.archiveId = archiveId;
    }

    @Override
    public String getRepositoryIconUrl() {
        return repositoryIconUrl;
    }

    public void setRepositoryIconUrl(String repositoryIconUrl) {
        this.repositoryIconUrl = repositoryIconUrl;
    }
}
