/*
 * Exposes the FeatureFlag registry as HubFeature objects, reading and changing each flag's enabled
 * state and group scopes inside container transactions. Every lookup goes through resolveOrNull,
 * which hides flags marked hidden unless showHiddenFeatures is set. resolve adds a not-found error
 * and an optional update-permission check on top of that. update finds or creates the persisted
 * XdHubFeature for a flag, writes its enabled value and syncs its scopes; enable and disable both
 * route through update. Creation and deletion always throw.
 */
package jetbrains.jetpass.dao.dnq.api.feature

import jetbrains.jetpass.api.feature.HubFeature
import jetbrains.jetpass.api.feature.ScopedFeature
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.SecurityViolationException
import jetbrains.jetpass.dao.api.feature.HubFeatureDAO
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassObservableDAO
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.dao.dnq.api.security.getXdPrincipal
import jetbrains.jetpass.pojo.api.feature.SystemFeatureImpl
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.sequence.impl.asHubSequence
import jetbrains.jetpass.service.api.builtin.BuiltinOperation
import jetbrains.jetpass.userManagement.persistence.dnq.feature.XdHubFeature
import jetbrains.jetpass.userManagement.persistence.feature.FeatureFlag
import kotlinx.dnq.query.asSequence

class JetPassFeatureDAO(override val container: JetPassDAOContainer) : HubFeatureDAO, JetPassObservableDAO<HubFeature, XdHubFeature> {

    override val entityType = XdHubFeature
    val security = JetPassFeatureSecurity()

    /**
     * Shows hidden feature flags or not
     */
    var showHiddenFeatures = false

    override fun getAllItems(): Sequence<HubFeature> = container.daoTransaction {
            // The list is built inside daoTransaction, before the result leaves the block.
            FeatureFlag.values.asSequence()
                .filter { showHiddenFeatures || !it.isHidden }
                .map { wrapEntity(it) }
                .toList()
                .asHubSequence()
        }

    override fun create(item: HubFeature?): Nothing {
        throw UnsupportedOperationException("Creation of new features is not supported")
    }

    /**
     * A null id returns null without opening a transaction, and a hidden flag also gives null.
     */
    override fun get(id: String?): HubFeature? =
        id?.let {
            container.daoTransaction { resolveOrNull(id)?.let { wrapEntity(it) } }
        }

    override fun getNotNull(id: String?): HubFeature {
        return get(id) ?: throw ItemNotFoundException(HubFeature::class.java.simpleName, id)
    }

    override fun update(id: String, item: HubFeature?) {
        item?.let {
            container.daoTransaction {
                // Passing true runs the update-permission check before any write, throwing
                // SecurityViolationException if it is denied.
                val flag = resolve(id, true)
                val userFeature = XdHubFeature.findOrCreate(flag)
                // A null isEnabled leaves the state alone, and onChange fires only on a real
                // change. For example, stored true and requested true does nothing.
                if (item.isEnabled != null && item.isEnabled != userFeature.enabled) {
                    userFeature.enabled = item.isEnabled
                    flag.onChange(item.isEnabled)
                }
                if (flag.isScoped && item is ScopedFeature) {
                    // Null scopes leave scopes untouched, while an empty list removes them all.
                    // For example, current {a,b} and requested {b,c} removes a and adds c.
                    item.scopes?.let { scopes ->
                        val currentScopes = userFeature.scopes.asSequence().map { it.uuid }.toList()
                        val toRemove = currentScopes subtract scopes.map { it.id }
                        // Matches are collected into a list first, so removal does not run while
                        // userFeature.scopes is being iterated.
                        userFeature.scopes.asSequence().filter { it.uuid in toRemove }.toList()
                            .forEach { userFeature.scopes.remove(it) }
                        val groupDAO = container.jetPassUserGroupDelegatingDAO
                        scopes
                            .filter { it.id !in currentScopes }
                            .map { groupDAO.resolve(it.id, true) }
                            .forEach { userFeature.scopes.add(it) }
                    }
                }
            }
        } ?: throw DataAccessException("Can't update null item")
    }

    override fun delete(id: String?): Nothing {
        return delete(id, null)
    }

    override fun delete(id: String?, successor: String?): Nothing {
        throw UnsupportedOperationException("Deletion of features is not supported")
    }

    fun wrapEntity(flag: FeatureFlag<*>): HubFeature =
        if (flag.isScoped) JetPassScopedFeature(flag, container) else JetPassSystemFeature(flag, container)

    fun resolveOrNull(key: String): FeatureFlag<*>? {
        val flag = FeatureFlag.find(key)
        return when {
            flag == null -> null
            flag.isHidden && !showHiddenFeatures -> null
            else -> flag
        }
    }

    fun resolve(key: String, canUpdate: Boolean = false): FeatureFlag<*> {
        val result = resolveOrNull(key)
        if (result == null) {
            throw ItemNotFoundException(HubFeature::class.java.simpleName, key)
        }
        // The permission is checked with no specific item.
        if (canUpdate && !security.canUpdate(null)) {
            throw SecurityViolationException("Operation ${BuiltinOperation.UPDATE} for a feature flag \"$key\" is not permitted")
        }
        return result
    }

    override fun isEnabledSafe(key: String): Boolean =
        container.daoTransaction { resolveOrNull(key)?.isEnabled() == true }

    override fun isEnabled(key: String): Boolean =
        container.daoTransaction { resolve(key).isEnabled() }

    override fun enable(key: String) {
        // Goes through update, so the same permission check and onChange call apply.
        update(key, SystemFeatureImpl().apply { isEnabled = true })
    }

    override fun disable(key: String) {
        update(key, SystemFeatureImpl().apply { isEnabled = false })
    }

    private fun FeatureFlag<*>.isEnabled(): Boolean =
        XdHubFeature.isEnabled(this, getXdPrincipal(security.hubPrincipalManager))
}
