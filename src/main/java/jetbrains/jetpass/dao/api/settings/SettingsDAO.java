/*
 * Settings as items that can be changed and observed, with no members of their own.
 */
package jetbrains.jetpass.dao.api.settings;

import jetbrains.jetpass.api.settings.Settings;
import jetbrains.jetpass.dao.api.MutableDAO;
import jetbrains.jetpass.dao.api.ObservableDAO;

public interface SettingsDAO extends MutableDAO<Settings>, ObservableDAO<Settings> {
}
