package jetbrains.jetpass.api.authority.login;

import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.details.UserDetails;
import jetbrains.jetpass.api.authority.module.AuthModule;

/**
 * A login through an authentication module whose user could not be resolved yet: the details
 * the module returned, the stored details for them if any, and a user who looks the same.
 */
public interface TransientAuthAttempt {
    AuthModule getAuthModule();

    UserDetails getExternalUserDetails();

    UserDetails getPersistedUserDetails();

    User getSimilarUser();
}
