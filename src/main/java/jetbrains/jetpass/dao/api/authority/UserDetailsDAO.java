/*
 * Gives read-only access to user details, listed or looked up by id.
 */
package jetbrains.jetpass.dao.api.authority;

import jetbrains.jetpass.api.authority.details.UserDetails;
import jetbrains.jetpass.dao.api.DAO;

public interface UserDetailsDAO extends DAO<UserDetails> {
}
