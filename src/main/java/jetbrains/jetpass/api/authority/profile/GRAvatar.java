package jetbrains.jetpass.api.authority.profile;

/**
 * A picture from the Gravatar service for an email.
 */
public interface GRAvatar extends Avatar {
    String getEmail();
}
