package jetbrains.jetpass.dao.api;

import jetbrains.jetpass.api.event.Event;

/**
 * Receives the events recorded for the items of type {@code T} of a DAO.
 */
public interface Listener<T> {
    void added(Event event);

    void updated(Event event);

    void removed(Event event);
}
