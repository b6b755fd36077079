package jetbrains.jetpass.dao.api;

import jetbrains.jetpass.api.NamedItem;
import jetbrains.jetpass.sequence.Sequence;

/**
 * Access to items by name; names need not be unique.
 */
public interface NamedDAO<T extends NamedItem> extends DAO<T> {
    Sequence<T> getByName(String name);

    T getFirstByName(String name);
}
