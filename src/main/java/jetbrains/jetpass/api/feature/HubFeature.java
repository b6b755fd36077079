package jetbrains.jetpass.api.feature;

import jetbrains.jetpass.api.IdItem;

/**
 * A feature of the server that can be switched on or off.
 */
public interface HubFeature extends IdItem {
    Boolean isEnabled();
}
