package jetbrains.jetpass.api.authority.profile;

/**
 * A user's picture.
 */
public interface Avatar {
    String getUrl();

    /** The picture itself as a data URI, when it is stored by the server. */
    String getPictureUrl();
}
