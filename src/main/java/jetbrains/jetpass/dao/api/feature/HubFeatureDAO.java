/*
 * Hub features can be changed and observed like other items, deleted by id with or without a
 * successor id, and switched on, switched off or checked by key.
 */
package jetbrains.jetpass.dao.api.feature;

import jetbrains.jetpass.api.feature.HubFeature;
import jetbrains.jetpass.dao.api.MutableDAO;
import jetbrains.jetpass.dao.api.ObservableDAO;

public interface HubFeatureDAO extends MutableDAO<HubFeature>, ObservableDAO<HubFeature> {
    void delete(String id);

    void delete(String id, String successor);

    /** Whether the feature is on; false for an unknown key. */
    boolean isEnabledSafe(String key);

    boolean isEnabled(String key);

    void enable(String key);

    void disable(String key);
}
