package jetbrains.jetpass.dao.api.authority;

import java.util.List;

import jetbrains.jetpass.api.authority.EndUserAgreementConsent;
import jetbrains.jetpass.api.authority.Profile;
import jetbrains.jetpass.api.authority.SshPublicKey;
import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.auth.ApprovedScope;
import jetbrains.jetpass.api.authority.auth.PermanentToken;
import jetbrains.jetpass.api.authority.auth.RefreshToken;
import jetbrains.jetpass.api.authority.details.UserDetails;
import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.api.settings.LicenseSettings;
import jetbrains.jetpass.dao.api.MutableDAO;
import jetbrains.jetpass.dao.api.NamedDAO;
import jetbrains.jetpass.dao.api.ObservableDAO;
import jetbrains.jetpass.dao.api.permissionCache.PermissionQuery;

public interface UserDAO extends MutableDAO<User>, NamedDAO<User>, ObservableDAO<User> {
    /** The user of visitors who did not log in, or null when the caller may not see it. */
    User getGuest();

    UserDetails addUserDetails(String userID, UserDetails userDetails);

    void removeUserDetails(String userID, String userDetailsID);

    LicenseSettings addLicense(User user, LicenseSettings license);

    void removeLicense(User user, LicenseSettings license);

    /** Creates a user for the email and sends an invitation with links to the base URL. */
    User invite(String email, String baseUrl);

    User invite(String email);

    /** Merges the users into one that takes the given fields where they are not null. */
    User merge(Iterable<User> users, String login, String name, String email, String jabber, Boolean banned);

    /** Sends verification messages for the unverified contacts of the profile. */
    Profile verifyContact(String userID, Profile profile);

    SshPublicKey addSshPublicKey(String userID, SshPublicKey sshPublicKey);

    void removeSshPublicKey(String userID, String fingerPrint);

    void removeApprovedScope(User user, ApprovedScope scope);

    void removeRefreshToken(User user, RefreshToken token);

    PermanentToken addPermanentToken(User user, PermanentToken permanentToken);

    void removePermanentToken(User user, PermanentToken permanentToken);

    void removeUserLocale(User user);

    /** Records that the current user accepts the end user agreement. */
    EndUserAgreementConsent acceptEndUserAgreement();

    void revokeEndUserAgreementConsent();

    /** What the server stores about the user, as rows of text. */
    List<List<String>> getPersonalData(User user);

    User erasePersonalData(User user);

    Project addFavoriteProject(User user, Project project);

    void removeFavoriteProject(User user, Project project);

    PermissionQuery getPermissionQuery(String authorityHolderId);
}
