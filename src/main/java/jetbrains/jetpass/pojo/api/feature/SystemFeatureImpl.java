/*
 * Carries a requested feature state; enabled is a Boolean object, so until set it reads null, a
 * third value besides true and false.
 */
package jetbrains.jetpass.pojo.api.feature;

import jetbrains.jetpass.api.feature.HubFeature;
import jetbrains.jetpass.pojo.api.PojoItem;

/**
 * A feature state to apply, e.g. switched on.
 */
public class SystemFeatureImpl extends PojoItem implements HubFeature {
    private Boolean enabled;

    @Override
    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
