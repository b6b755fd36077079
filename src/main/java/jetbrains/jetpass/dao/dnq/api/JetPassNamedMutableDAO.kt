/*
 * Adds name lookup to a mutable DAO. Subclasses supply a filter node for a name, getByName runs it
 * as a query over entityType, and getFirstByName takes the first match. It also extends the
 * parent's security-exception text with the entity's name.
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.exodus.query.NodeBase
import jetbrains.jetpass.api.NamedItem
import jetbrains.jetpass.dao.api.NamedDAO
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject

import kotlinx.dnq.query.query

abstract class JetPassNamedMutableDAO<T : NamedItem, XD : XdUUIDObject>(container: JetPassDAOContainer) : JetPassMutableDAO<T, XD>(container), NamedDAO<T> {

    protected abstract fun nameFilter(name: String): NodeBase

    override fun getByName(name: String): Sequence<T> = legacyTransactional {
        entityType.query(nameFilter(name)).toSequence(this)
    }

    /**
     * The query is built in one legacyTransactional block and its first element is read in
     * another, so the sequence is consumed inside a transaction. Returns null when nothing
     * matches.
     */
    override fun getFirstByName(name: String): T? {
        val seq = getByName(name)
        return legacyTransactional { seq.firstOrNull() }
    }

    override fun appendSecurityExceptionEntityPresentation(item: T, builder: StringBuilder) {
        super.appendSecurityExceptionEntityPresentation(item, builder)
        if (item.name != null) {
            // This goes after the parent's type and id text, e.g. `with id "42" named "bob" `. A
            // null name adds nothing.
            builder.append("named \"").append(item.name).append("\" ")
        }
    }

    override fun appendSecurityExceptionEntityPresentation(xd: XD, builder: StringBuilder) {
        super.appendSecurityExceptionEntityPresentation(xd, builder)
        val name = wrapEntity(xd).name
        if (name != null) {
            builder.append("named \"").append(name).append("\" ")
        }
    }
}
