package jetbrains.jetpass.api.authority;

import java.util.Locale;

import jetbrains.jetpass.api.authority.profile.Avatar;
import jetbrains.jetpass.api.authority.profile.EmailContact;
import jetbrains.jetpass.api.authority.profile.JabberContact;

/**
 * A user's avatar, contacts and locale.
 */
public interface Profile {
    Avatar getAvatar();

    EmailContact getEmail();

    /** An email the user entered but has not verified yet. */
    EmailContact getUnverifiedEmail();

    JabberContact getJabber();

    Locale getLocale();
}
