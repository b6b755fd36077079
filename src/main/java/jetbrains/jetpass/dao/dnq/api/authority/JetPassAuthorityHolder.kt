package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassUUIDItem
import jetbrains.jetpass.dao.dnq.api.toSequence
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder

/**
 * Base of the wrappers of users, groups, teams and services: the members every authority holder
 * shares, each read inside its own legacyTransactional block.
 */
abstract class JetPassAuthorityHolder<XD : XdAuthorityHolder>(xd: XD, container: JetPassDAOContainer) :
    JetPassUUIDItem<XD>(xd, container), AuthorityHolder {

    override fun getName(): String = legacyTransactional { xd.name }

    /**
     * Only the roles the caller may read are listed.
     */
    override fun getProjectRoles(): Sequence<ProjectRole> = legacyTransactional {
        xd.roles.toSequence(container.jetPassProjectRoleDAO)
    }
}
