package jetbrains.jetpass.dao.api;

/**
 * A DAO that tells listeners about changes of its items.
 */
public interface ObservableDAO<I> {
    void addListener(Listener<I> listener);

    void removeListener(Listener<I> listener);
}
