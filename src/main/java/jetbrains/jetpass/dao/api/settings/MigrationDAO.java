/*
 * Migrations as mutable items, with no members beyond the generic mutable DAO.
 */
package jetbrains.jetpass.dao.api.settings;

import jetbrains.jetpass.api.settings.Migration;
import jetbrains.jetpass.dao.api.MutableDAO;

public interface MigrationDAO extends MutableDAO<Migration> {
}
