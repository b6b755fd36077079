package jetbrains.jetpass.api.authority.login;

import jetbrains.jetpass.api.IdItem;

/**
 * A stored authentication attempt that waits for the user to be resolved.
 */
public interface AuthAttempt extends TransientAuthAttempt, IdItem {
}
