/*
 * Exposes a persistent auth module through the API interface. Every getter opens its own legacy
 * transaction and reads the entity afresh, so values are never cached and each property read costs
 * one transaction. Auto-join groups are converted through the user group DAO, so they come back as
 * API groups.
 */
package jetbrains.jetpass.dao.dnq.api.authority.module

import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassUUIDItem
import jetbrains.jetpass.dao.dnq.api.toSequence
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

open class JetPassBaseAuthModule<XD : XdAuthModule>(xd: XD, container: JetPassDAOContainer) : JetPassUUIDItem<XD>(xd, container), AuthModule {

    override val ordinal: Int
        get() = legacyTransactional {
            xd.ordinal
        }

    override val accountsSize: Int
        get() = legacyTransactional {
            xd.accountsSize
        }

    val serverUrl: String?
        get() = legacyTransactional {
            xd.url
        }

    val typeName: String
        get() = legacyTransactional {
            xd.type
        }

    override val isDisabled: Boolean
        get() = legacyTransactional {
            xd.disabled
        }

    override val autoJoinGroups: Sequence<UserGroup>
        get() = legacyTransactional {
            xd.autoJoinGroups.toSequence(container.jetPassUserGroupDAO)
        }

    override fun getName(): String = legacyTransactional {
            xd.name
        }
}
