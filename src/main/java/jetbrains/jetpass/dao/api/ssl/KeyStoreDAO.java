/*
 * Key stores through the generic DAO, with no members of their own.
 */
package jetbrains.jetpass.dao.api.ssl;

import jetbrains.jetpass.api.ssl.KeyStore;
import jetbrains.jetpass.dao.api.DAO;

public interface KeyStoreDAO extends DAO<KeyStore> {
}
