package jetbrains.jetpass.api.authority.profile;

/**
 * A way to reach a user.
 */
public interface Contact {
    Boolean isVerified();
}
