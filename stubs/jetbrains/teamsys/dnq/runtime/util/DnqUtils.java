// Stand-in for the entity store's runtime utilities: the current session, type checks and lookup
// of entities by id, over the in-memory store.
package jetbrains.teamsys.dnq.runtime.util;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.database.StoreEntity;
import kotlinx.dnq.XdModel;

public final class DnqUtils {
    private DnqUtils() {
    }

    /** The session of the current thread, or null outside a transaction. */
    public static TransientStoreSession getCurrentTransientSession() {
        return TransientEntityStore.getCurrentSession();
    }

    /** True when entityType is ofType or one of its subtypes. */
    public static boolean isTypeOf(String entityType, String ofType) {
        return XdModel.INSTANCE.isTypeOf(entityType, ofType);
    }

    /** The live entity with this id; throws EntityRemovedInDatabaseException when there is none. */
    public static Entity fromPersistentId(PersistentEntityId id) {
        TransientEntityStore store = XdModel.INSTANCE.getStore();
        StoreEntity entity = new StoreEntity(store, id);
        if (entity.isRemoved()) {
            throw new EntityRemovedInDatabaseException("Entity " + id + " does not exist");
        }
        return entity;
    }
}
