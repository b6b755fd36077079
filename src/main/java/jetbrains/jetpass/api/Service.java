/*
 * Describes an application registered with the server as clients read it: its key and secret,
 * release data, the URLs it serves and may redirect to, and the resources, permissions and default
 * roles it defines. Being an AuthorityHolder, it also has an id, a name and project roles, so it
 * can hold roles the way a user or group does.
 */
package jetbrains.jetpass.api;

import java.util.Calendar;
import java.util.List;

import jetbrains.jetpass.api.authority.AuthorityHolder;
import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.api.security.Resource;
import jetbrains.jetpass.api.security.Role;
import jetbrains.jetpass.api.settings.LicenseSettings;
import jetbrains.jetpass.sequence.Sequence;

/**
 * An application registered with the server; it acts as a principal of its own.
 */
public interface Service extends AuthorityHolder {
    String getKey();

    String getSecret();

    String getVersion();

    String getVendor();

    String getApplicationName();

    Calendar getReleaseDate();

    String getHomeUrl();

    Iterable<String> getBaseUrls();

    String getUserUriPattern();

    String getGroupUriPattern();

    String getIconUrl();

    Iterable<String> getRedirectUris();

    Sequence<Resource> getResources();

    Sequence<Permission> getPermissions();

    Sequence<Role> getDefaultRoles();

    List<UserGroup> getHeaderVisibleGroups();

    Iterable<AuthorityHolder> getViewers();

    /**
     * Boxed, so it may be null; check before unboxing, as with isTrusted.
     */
    Boolean isVerified();

    Boolean isTrusted();

    LicenseSettings getLicenseSettings();
}
