/*
 * Adapts a stored history UUID entity to the Alias interface, running every read of the wrapped
 * entity, including equality and hashing, inside legacyTransactional.
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.api.Alias
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdHistoryUUID
import jetbrains.jetpass.userManagement.persistence.dnq.XdMergeAction

class JetPassAlias(
    val xd: XdHistoryUUID
) : Alias {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JetPassAlias) return false
        // Two aliases are equal when their wrapped entities compare equal, checked inside the same
        // transactional block.
        return legacyTransactional {
            (xd == other.xd)
        }
    }

    override fun hashCode(): Int {
        return legacyTransactional { xd.hashCode() }
    }

    override fun getId() =
        legacyTransactional {
            xd.uuid
        }

    override fun getAction() = legacyTransactional {
        // Only DELETE maps to "DELETE"; MERGE and any other action value are reported as "MERGE".
        when (xd.action) {
            XdMergeAction.MERGE -> "MERGE"
            XdMergeAction.DELETE -> "DELETE"
            else -> "MERGE"
        }
    }
}
