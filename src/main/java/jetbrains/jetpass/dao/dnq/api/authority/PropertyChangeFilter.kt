/*
 * A predicate that accepts only values that are PropertyChangeData instances and rejects null.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.event.change.PropertyChangeData

internal object PropertyChangeFilter : (Any?) -> Boolean {

    override fun invoke(it: Any?) = it is PropertyChangeData
}
