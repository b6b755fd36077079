/*
 * Events through the generic DAO, with no members of their own.
 */
package jetbrains.jetpass.dao.api.event;

import jetbrains.jetpass.api.event.Event;
import jetbrains.jetpass.dao.api.DAO;

public interface EventDAO extends DAO<Event> {
}
