package jetbrains.jetpass.api.authority.profile;

/**
 * The picture the server draws for users who set none.
 */
public interface DefaultAvatar extends Avatar {
}
