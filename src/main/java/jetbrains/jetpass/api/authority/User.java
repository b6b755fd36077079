/*
 * Describes a user account as the API exposes it: login and profile, groups and teams, accounts in
 * auth modules, SSH keys and tokens, licences, ban state and consent to the end user agreement. As
 * an AuthorityHolder the user also has an id, a name and directly granted project roles.
 */
package jetbrains.jetpass.api.authority;

import java.util.Calendar;
import java.util.List;

import jetbrains.jetpass.api.authority.auth.ApprovedScope;
import jetbrains.jetpass.api.authority.auth.PermanentToken;
import jetbrains.jetpass.api.authority.auth.RefreshToken;
import jetbrains.jetpass.api.authority.details.UserDetails;
import jetbrains.jetpass.api.authority.profile.Contact;
import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.api.settings.LicenseSettings;
import jetbrains.jetpass.sequence.Sequence;

public interface User extends AuthorityHolder {
    Profile getProfile();

    String getLogin();

    /**
     * @deprecated use {@code getProfile().getEmail()} or {@code getProfile().getJabber()}
     */
    @Deprecated
    List<? extends Contact> getContacts();

    Sequence<UserGroup> getGroups();

    /** The teams the user is a direct member of. */
    Sequence<ProjectTeam> getTeams();

    /** The teams the user belongs to directly or through groups. */
    Sequence<ProjectTeam> getTransitiveTeams();

    /**
     * The user's accounts in auth modules; each UserDetails refers back to this user through
     * getUser().
     */
    Sequence<UserDetails> getDetails();

    List<? extends VCSUserName> getVCSUserNames();

    List<? extends SshPublicKey> getSshPublicKeys();

    Sequence<LicenseSettings> getLicenses();

    List<? extends RefreshToken> getRefreshTokens();

    List<? extends ApprovedScope> getApprovedScopes();

    List<? extends PermanentToken> getPermanentTokens();

    /**
     * Boxed and may be null, as it is for a user handed in for creation with only login and name
     * set.
     */
    Boolean isBanned();

    String getBanReason();

    Calendar getCreationTime();

    Boolean isGuest();

    Iterable<Project> getFavoriteProjects();

    EndUserAgreementConsent getEndUserAgreementConsent();
}
