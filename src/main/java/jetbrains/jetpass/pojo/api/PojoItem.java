/*
 * Gives every plain item a settable id, null until set, and empty lists of former ids and aliases;
 * subclasses add only their own fields.
 */
package jetbrains.jetpass.pojo.api;

import jetbrains.jetpass.api.Alias;
import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.sequence.Sequence;
import jetbrains.jetpass.sequence.impl.EmptySequence;

/**
 * Base of the plain items: an item with a settable id and no former ids.
 */
public abstract class PojoItem implements IdItem {
    private String id;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Sequence<String> getAliasIds() {
        // Java sees the object as a Sequence<Nothing> with no variance, so the cast goes through
        // the wildcard; the one shared instance holds no elements, so no wrong element can come
        // out.
        return (Sequence<String>) (Sequence<?>) EmptySequence.INSTANCE;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Sequence<Alias> getAliases() {
        return (Sequence<Alias>) (Sequence<?>) EmptySequence.INSTANCE;
    }
}
