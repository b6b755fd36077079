/*
 * Lists database migrations and switches them between applied and not applied. The set of known
 * migrations comes from jetPassMigrationContainer. A migration counts as applied when an
 * XdDatabaseMigration record with its id exists. Reads are gated by
 * JetPassSettingsSecurity.canRead(null): without permission the list is empty and a lookup gives
 * null, with no exception thrown. update adds or removes records to flip the flag, and delete goes
 * through update with applied set to false. Creating migrations and registering listeners throw
 * UnsupportedOperationException.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.api.settings.Migration
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.Listener
import jetbrains.jetpass.dao.api.settings.MigrationDAO
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.dao.dnq.api.security.JetPassSettingsSecurity
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.sequence.impl.ListSequence
import jetbrains.jetpass.userManagement.persistence.migration.XdDatabaseMigration
import kotlinx.dnq.query.any
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

class JetPassMigrationDAO : MigrationDAO {
    val container: JetPassDAOContainer
    val security = JetPassSettingsSecurity()

    override fun create(item: Migration): Nothing {
        throw UnsupportedOperationException()
    }

    override fun getAllItems(): ListSequence<Migration> {
        return ListSequence(container.daoTransaction {
            if (security.canRead(null)) {
                val appliedMigrations = XdDatabaseMigration.all().asSequence().map { it.migrationId }.toSet()
                // The result is in reverse order of the container's list, and each entry is
                // flagged by whether its id is in the applied set. For example, container [a, b,
                // c] with only a recorded gives [c(false), b(false), a(true)].
                jetPassMigrationContainer.getAllMigrations().asSequence().map { create(it.id, appliedMigrations.contains(it.id)) }.toList().reversed()
            } else {
                listOf<Migration>()
            }
        })
    }

    override fun get(id: String?): Migration? {
        id ?: return null
        if (legacyTransactional { !security.canRead(null) }) {
            return null
        }
        // Ids unknown to the migration container are not reported
        if (legacyTransactional { jetPassMigrationContainer.getAllMigrations().none { it.id == id } }) {
            return null
        }
        // The migration counts as applied when at least one record matches the id.
        return container.daoTransaction { create(id, XdDatabaseMigration.query(XdDatabaseMigration::migrationId eq id).any()) }
    }

    override fun getNotNull(id: String?): Migration {
        return get(id) ?: throw ItemNotFoundException(Migration::class.java.simpleName, id)
    }

    @Throws(DataAccessException::class)
    override fun update(id: String, item: Migration?) {
        item ?: throw DataAccessException("Can't update null item")
        // get returns null both for an unknown id and without read permission, so either case
        // surfaces here as ItemNotFoundException.
        val migration = get(id) ?: throw ItemNotFoundException(Migration::class.java.simpleName, id)
        container.daoTransaction {
            // Nothing is written when the requested flag equals the current one. If the flag
            // differs, true adds one record, while false or null deletes every matching record.
            if (item.applied != migration.applied) {
                if (item.applied == true) {
                    XdDatabaseMigration.new { migrationId = id }
                } else {
                    XdDatabaseMigration.query(XdDatabaseMigration::migrationId eq id).toList().forEach { it.delete() }
                }
            }
        }
    }

    @Throws(DataAccessException::class)
    fun delete(id: String) {
        delete(id, null)
    }

    @Throws(DataAccessException::class)
    fun delete(id: String, successor: String?) {
        // successor is ignored, and deleting only marks the migration as not applied.
        update(id, create(id, false))
    }

    fun addListener(listener: Listener<Migration>) {
        throw UnsupportedOperationException()
    }

    fun removeListener(listener: Listener<Migration>) {
        throw UnsupportedOperationException()
    }

    /**
     * Builds a read-only Migration value that holds just the given id and applied flag.
     */
    internal fun create(id: String?, applied: Boolean?): Migration {
        return object : Migration {
            override val id: String? = id
            override val applied: Boolean? = applied
        }
    }

    constructor(container: JetPassDAOContainer) : super() {
        this.container = container
    }
}
