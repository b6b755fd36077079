package jetbrains.jetpass.dao.api;

import jetbrains.jetpass.sequence.Sequence;

/**
 * Read access to the items of one kind.
 */
public interface DAO<I> {
    /** The items the caller may read. */
    Sequence<I> getAllItems();

    /** The item with the id, or null when there is none or the caller may not read it. */
    I get(String id);

    /** The item with the id; throws {@link ItemNotFoundException} instead of returning null. */
    I getNotNull(String id);
}
