/*
 * Copies fields from an API auth module onto its persistent entity and keeps the entity's
 * auto-join groups in step. A null field on the item leaves the stored value alone, and a value is
 * written only when the entity field is still undefined or differs. Auto-join groups are looked up
 * by id through the injected container, so the container must be injected before any update runs.
 */
package jetbrains.jetpass.dao.dnq.api.authority.module

import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.dao.api.DataWriteException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.checkReadable
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

import kotlinx.dnq.util.isDefined

import mu.KotlinLogging

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier

/**
 * Subclasses supply creation and wrapping; this base holds the shared field copying and group
 * linking.
 */
abstract class BaseAuthModuleProvider<I : AuthModule, XdModule : XdAuthModule> : AuthModuleProvider<I, XdModule> {

    @Autowired
    @Qualifier("daoContainer")
    lateinit var container: JetPassDAOContainer
    protected val logger = KotlinLogging.logger(javaClass.simpleName)


    /**
     * Each group listed on the item is only added, so groups already on the entity but missing
     * from the list stay linked; removal happens only through updateAutoJoinGroup with add set to
     * false.
     */
    override fun updateEntity(xd: XdModule, item: I) {
        item.name?.run {
            if (!xd.isDefined(XdAuthModule::name) || this != xd.name) {
                xd.name = this
            }
        }

        item.ordinal?.run {
            if (!xd.isDefined(XdAuthModule::ordinal) || this != xd.ordinal) {
                xd.ordinal = this
            }
        }

        item.isDisabled?.run {
            if (!xd.isDefined(XdAuthModule::disabled) || this != xd.disabled) {
                xd.disabled = this
            }
        }

        (item.autoJoinGroups)?.run {
            for (group in this) {
                updateAutoJoinGroup(xd, group, true)
            }
        }
    }

    /**
     * A team raises DataWriteException, while a group that is not an XdUserGroup passes the read
     * check but is neither added nor removed.
     */
    override fun updateAutoJoinGroup(xd: XdModule, userGroup: UserGroup?, add: Boolean) {
        // A null group, or a group without an id, fails here before any lookup.
        val groupID = userGroup?.id ?: throw ItemNotFoundException("UserGroup id is required")
        // When the id resolves to nothing, no branch matches and the call returns without changing
        // the module.
        when (val xdGroup = container.jetPassUserGroupDelegatingDAO.resolveOrNull(groupID)) {
            is XdProjectTeam -> throw DataWriteException("Teams among the auto-join groups are not supported")
            is XdBaseUserGroup -> {
                // The read check runs before the module's group set is touched, so a failure
                // leaves the set unchanged.
                xdGroup.checkReadable(container.jetPassUserGroupDAO)
                if (xdGroup is XdUserGroup) {
                    if (add) {
                        xd.autoJoinGroups.add(xdGroup)
                    } else {
                        xd.autoJoinGroups.remove(xdGroup)
                    }
                }
            }
        }
    }
}
