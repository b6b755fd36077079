package jetbrains.jetpass.api.authority;

/**
 * A name the user commits under in version control.
 */
public interface VCSUserName {
    String getName();
}
