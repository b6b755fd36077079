package jetbrains.jetpass.dao.api;

/**
 * Read and write access to the items of one kind.
 */
public interface MutableDAO<I> extends DAO<I> {
    /** Stores a new item and returns it as stored. */
    I create(I item);

    /**
     * Stores a new item; {@code createNewTransaction} asks for a transaction of its own rather
     * than joining the current one. Implementations without transactions of their own ignore it.
     */
    default I create(I item, boolean createNewTransaction) {
        return create(item);
    }

    /** Writes the fields the item sets into the stored item with the id. */
    void update(String id, I item);
}
