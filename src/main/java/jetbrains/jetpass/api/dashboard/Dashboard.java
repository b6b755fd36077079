package jetbrains.jetpass.api.dashboard;

import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.sequence.Sequence;

/**
 * A page of widgets, owned by a user and shared through permissions.
 */
public interface Dashboard extends IdItem {
    String getName();

    /** The layout and widget settings, as JSON. */
    String getData();

    Sequence<DashboardPermission> getPermissions();

    Boolean isFavorite();

    Integer getOrdinal();

    /**
     * What a user may do with a dashboard; each level includes the ones before it.
     */
    enum AccessLevel {
        NONE, VIEW, EDIT, OWNER
    }
}
