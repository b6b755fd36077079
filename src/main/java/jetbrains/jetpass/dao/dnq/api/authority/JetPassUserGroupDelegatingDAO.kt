/*
 * Exposes project teams through the UserGroupDAO interface next to ordinary user groups, unless
 * the caller requests the NEW_TEAMS API version. Reads union both DAOs, and single-item lookups
 * try groups first and then teams. Writes go to the group DAO; when it throws
 * ItemNotFoundException under the initial API, the code checks whether the id is a team and then
 * either delegates to the team DAO or raises DataWriteException for team operations it does not
 * support. Mixed queries run through one executor whose security dispatches by entity subtype and
 * unions the results.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.gap.filter.query.FilterQuery
import jetbrains.jetpass.api.APIVersion
import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.api.security.Resource
import jetbrains.jetpass.core.lang.getStrippedName
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.DataWriteException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.Listener
import jetbrains.jetpass.dao.api.authority.UserGroupDAO
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.checkDeletable
import jetbrains.jetpass.dao.dnq.api.checkReadable
import jetbrains.jetpass.dao.dnq.api.checkUpdatable
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.dao.dnq.api.isApiRequested
import jetbrains.jetpass.dao.dnq.api.toSequence
import jetbrains.jetpass.dao.dnq.api.security.JetPassProjectTeamDAO
import jetbrains.jetpass.dao.dnq.api.security.Security
import jetbrains.jetpass.dao.dnq.api.sequence.SortingIterator
import jetbrains.jetpass.dao.dnq.api.sequence.UnionSequence
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.dao.dnq.query.executorBundle.GroupAndTeamFieldExecutorBundle
import jetbrains.jetpass.dao.query.QueryAssistProvider
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.sequence.impl.ListSequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdMergeAction
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.filterIsInstance
import kotlinx.dnq.query.union
import kotlinx.dnq.util.getEntityType

/**
 * Delegates operations over groups and teams to JetPassUserGroupDAO and JetPassProjectTeamDAO simultaneously
 * and merges results.
 */
class JetPassUserGroupDelegatingDAO(
    val container: JetPassDAOContainer
) : UserGroupDAO, QueryAssistProvider {
    /**
     * Read from the container on every access rather than cached, so it reflects whatever the
     * container currently returns.
     */
    val userGroupDAO: JetPassUserGroupDAO
        get() = container.jetPassUserGroupDAO

    val projectTeamDAO: JetPassProjectTeamDAO
        get() = container.jetPassProjectTeamDAO

    /**
     * Built on first use from the security objects of both DAOs; combineSequences casts it back to
     * GroupsAndTeamsQueryExecutor, so the value must stay that type.
     */
    val mixedQueryExecutor: QueryExecutor<XdAuthorityHolder> by lazy {
        GroupsAndTeamsQueryExecutor(
            groupsSecurity = userGroupDAO.security,
            teamsSecurity = projectTeamDAO.security
        )
    }

    /**
     * Listeners are not delegated: both registration methods throw, so callers must register on
     * the underlying DAOs.
     */
    override fun addListener(listener: Listener<UserGroup>) {
        throw UnsupportedOperationException("Add the listener to the jetPassUserGroupDAO or jetPassProjectTeamDAO directly")
    }

    override fun removeListener(listener: Listener<UserGroup>) {
        throw UnsupportedOperationException()
    }

    /**
     * Under the initial API, groups are unioned with teams wrapped as groups; under NEW_TEAMS
     * takeIfInitialApi yields null and only groups are returned.
     */
    override fun getAllItems(): Sequence<UserGroup> {
        return takeIfInitialApi { UnionSequence(
            left = userGroupDAO.allItems,
            right = projectTeamDAO.allItems.asGroupSafeSequence()
        ) } ?: userGroupDAO.allItems
    }

    /**
     * Unlike getAllItems, this does not check the API version; teams are included as
     * AuthorityHolder items rather than wrapped as groups.
     */
    fun getAllItemsMixed(): Sequence<AuthorityHolder> {
        return combineSequences(userGroupDAO.allItems, projectTeamDAO.allItems)
    }

    /**
     * Groups win: a team is looked up only when no group has this id and NEW_TEAMS is not
     * requested.
     */
    override fun get(id: String?): UserGroup? {
        return userGroupDAO[id] ?: takeIfInitialApi { projectTeamDAO[id]?.asGroup() }
    }

    /**
     * Inherits get's version gate, so under NEW_TEAMS a team id produces ItemNotFoundException.
     */
    override fun getNotNull(id: String?): UserGroup {
        return get(id) ?: throw ItemNotFoundException(UserGroup::class.java.simpleName, id)
    }

    /**
     * Same version switch as getAllItems, applied to the name filter; both sides may contribute
     * items with an equal name.
     */
    override fun getByName(name: String): Sequence<UserGroup> {
        return takeIfInitialApi { UnionSequence(
            left = userGroupDAO.getByName(name),
            right = projectTeamDAO.getByName(name).asGroupSafeSequence()
        ) } ?: userGroupDAO.getByName(name)
    }

    override fun getFirstByName(name: String): UserGroup? {
        return userGroupDAO.getFirstByName(name) ?: takeIfInitialApi { projectTeamDAO.getFirstByName(name)?.asGroup() }
    }

    /**
     * Creation goes only to the group DAO; teams cannot be created through this class.
     */
    override fun create(item: UserGroup) = userGroupDAO.create(item)

    /**
     * Pattern shared by most writes: try the group DAO; on ItemNotFoundException, rethrow at once
     * under NEW_TEAMS, otherwise replace the error with a clearer DataWriteException if the id is
     * a team, and rethrow the original if it is not.
     */
    override fun update(id: String, item: UserGroup?) {
        try {
            userGroupDAO.update(id, item)
        } catch (ex: ItemNotFoundException) {
            ex.rethrowIfNotInitialApi()
            // The let block runs only when a team exists; a null lookup falls through to the
            // rethrow.
            projectTeamDAO[id]?.let {
                throw DataWriteException("Updates of project teams are not supported")
            }
            throw ex
        }
    }

    override fun delete(id: String) {
        try {
            userGroupDAO.delete(id)
        } catch (ex: ItemNotFoundException) {
            ex.rethrowIfNotInitialApi()
            projectTeamDAO[id]?.let {
                throw DataWriteException("Deletion of teams is not supported")
            }
            throw ex
        }
    }

    /**
     * The successor may be a team only under the initial API; then the group is deleted with that
     * team as the merge target. A null successor, a group successor or NEW_TEAMS all go to the
     * group DAO.
     */
    override fun delete(id: String, successor: String?) {
        try {
            // Example: successor "t1" is a team id and NEW_TEAMS is not requested, so
            // teamSuccessor is non-null and deleteGroupWithTeamSuccessor runs.
            val teamSuccessor = takeIfInitialApi { successor?.let(projectTeamDAO::get) }
            if (teamSuccessor == null) {
                userGroupDAO.delete(id, successor)
            } else {
                deleteGroupWithTeamSuccessor(id, teamSuccessor)
            }
        } catch (ex: ItemNotFoundException) {
            ex.rethrowIfNotInitialApi()
            projectTeamDAO[id]?.let {
                throw DataWriteException("Deletion of teams is not supported")
            }
            throw ex
        }
    }

    /**
     * Both entities are resolved inside one transaction with permission checks: the group must be
     * readable and deletable, the team updatable and deletable. The group is then deleted with the
     * team as target under XdMergeAction.DELETE.
     */
    private fun deleteGroupWithTeamSuccessor(groupId: String, team: ProjectTeam) {
        container.daoTransaction {
            val xdGroup = userGroupDAO.resolve(groupId, canRead = true, canDelete = true)
            val xdTeam = projectTeamDAO.resolve(team.id, canUpdate = true, canDelete = true)
            xdGroup.delete(xdTeam, deleteMergePolicy = XdMergeAction.DELETE)
        }
    }

    /**
     * If the team DAO also reports not found, its exception is dropped and the original group-side
     * exception is rethrown.
     */
    override fun addRole(authorityHolderId: String, projectRole: ProjectRole): ProjectRole {
        try {
            return userGroupDAO.addRole(authorityHolderId, projectRole)
        } catch (ex: ItemNotFoundException) {
            ex.rethrowIfNotInitialApi()
            try {
                return projectTeamDAO.addRole(authorityHolderId, projectRole)
            } catch (ignored: ItemNotFoundException) {
            }
            throw ex
        }
    }

    /**
     * Here the team's existence is checked first, so a not-found raised inside
     * projectTeamDAO.removeRole itself propagates instead of being replaced.
     */
    override fun removeRole(authorityHolderID: String, projectRoleID: String) {
        try {
            userGroupDAO.removeRole(authorityHolderID, projectRoleID)
        } catch (ex: ItemNotFoundException) {
            ex.rethrowIfNotInitialApi()
            if (projectTeamDAO[authorityHolderID] == null) {
                throw ex
            }
            projectTeamDAO.removeRole(authorityHolderID, projectRoleID)
        }
    }

    /**
     * Teams cannot take either side of a subgroup relation. The parent is checked before the
     * child, so when both are teams the parent message is the one thrown.
     */
    override fun addSubgroup(parentId: String, childId: String) = try {
        userGroupDAO.addSubgroup(parentId, childId)
    } catch (ex: ItemNotFoundException) {
        ex.rethrowIfNotInitialApi()
        projectTeamDAO[parentId]?.let {
            throw DataWriteException("Adding subgroups to teams is not supported")
        }
        projectTeamDAO[childId]?.let {
            throw DataWriteException("Adding teams as subgroups is not supported")
        }
        throw ex
    }

    override fun removeSubgroup(parentId: String, childId: String) = try {
        userGroupDAO.removeSubgroup(parentId, childId)
    } catch (ex: ItemNotFoundException) {
        ex.rethrowIfNotInitialApi()
        projectTeamDAO[parentId]?.let {
            throw DataWriteException("Removing subgroups from teams is not supported")
        }
        projectTeamDAO[childId]?.let {
            throw DataWriteException("Removing teams from subgroups is not supported")
        }
        throw ex
    }

    /**
     * Membership changes are among the team operations that are delegated; adding goes through
     * includeUser, and its User is returned.
     */
    override fun addUser(groupID: String, userID: String): User = try {
        userGroupDAO.addUser(groupID, userID)
    } catch (ex: ItemNotFoundException) {
        ex.rethrowIfNotInitialApi()
        // Used as a guard: if no team has this id, the original group exception is rethrown.
        projectTeamDAO[groupID] ?: throw ex
        projectTeamDAO.includeUser(groupID, userID)
    }

    override fun removeUser(groupID: String, userID: String) {
        try {
            userGroupDAO.removeUser(groupID, userID)
        } catch (ex: ItemNotFoundException) {
            ex.rethrowIfNotInitialApi()
            projectTeamDAO[groupID] ?: throw ex
            projectTeamDAO.removeUser(groupID, userID)
        }
    }

    /**
     * Root group and permission checks use only the group DAO; teams are never consulted here,
     * even under the initial API.
     */
    override fun getRootUserGroup(): UserGroup {
        return userGroupDAO.getRootUserGroup()
    }

    override fun hasPermission(authorityHolderId: String, permission: Permission?, resource: Resource?): Boolean {
        return userGroupDAO.hasPermission(authorityHolderId, permission, resource)
    }

    override fun hasPermission(authorityHolderId: String, permission: Permission?, project: Project?): Boolean {
        return userGroupDAO.hasPermission(authorityHolderId, permission, project)
    }

    override fun merge(
        groups: Iterable<UserGroup>?,
        name: String?,
        description: String?,
        autoJoin: Boolean?,
        projectUUID: String?,
        parentGroupUUID: String?
    ): UserGroup {
        // Materialised once, so the same elements are both checked here and passed to the group
        // merge.
        val groupsOrTeams = groups?.toList()
        // An element counts as a team either by its type or when its id resolves in the team DAO,
        // which also catches teams presented as UserGroup instances.
        val hasTeams = groupsOrTeams?.any { it is ProjectTeam || projectTeamDAO[it.id] != null } ?: false
        if (hasTeams) {
            throw DataWriteException("Merge of teams is not supported")
        }
        // Runs regardless of API version, so a team parent is rejected even under NEW_TEAMS.
        parentGroupUUID?.let(projectTeamDAO::get)?.let {
            throw DataWriteException("Using a team as a parent group is not supported")
        }
        return userGroupDAO.merge(groupsOrTeams, name, description, autoJoin, projectUUID, parentGroupUUID)
    }

    /**
     * Query assist covers the group DAO only.
     */
    override fun <T> evalWithQueryAssist(query: String, eval: FilterQuery.() -> T): T {
        return userGroupDAO.evalWithQueryAssist(query, eval)
    }

    /**
     * Entity-level counterpart of get, with the same group-first order and version gate; a null id
     * returns null without touching either DAO.
     */
    fun resolveOrNull(id: String?): XdAuthorityHolder? = if (id == null) null else {
        userGroupDAO.resolveOrNull(id) ?: takeIfInitialApi { projectTeamDAO.resolveOrNull(id) }
    }

    /**
     * ifTeam returns Nothing, so it must throw rather than return. A group is returned as is.
     */
    fun resolveOrThrowIfTeam(
        id: String,
        canRead: Boolean = false, canUpdate: Boolean = false, canDelete: Boolean = false,
        ifTeam: XdProjectTeam.() -> Nothing
    ): XdBaseUserGroup {
        val xdHolder: XdAuthorityHolder = resolve(id, canRead, canUpdate, canDelete)
        if (xdHolder is XdBaseUserGroup) {
            return xdHolder
        } else if (xdHolder is XdProjectTeam) {
            ifTeam(xdHolder)
        }
        // Reached only for holders that are neither groups nor teams, because ifTeam cannot
        // return.
        throwEntityIsNotSupported(xdHolder)
    }

    /**
     * Each flag runs the matching check against the DAO that owns the entity's subtype; flags left
     * false skip their check. Unknown subtypes throw DataAccessException.
     */
    fun resolve(id: String, canRead: Boolean = false, canUpdate: Boolean = false, canDelete: Boolean = false): XdAuthorityHolder =
        (resolveOrNull(id) ?: throw ItemNotFoundException(UserGroup::class.java.simpleName, id)).also { xdHolder ->
            when (xdHolder) {
                is XdProjectTeam -> {
                    if (canRead) xdHolder.checkReadable(projectTeamDAO)
                    if (canUpdate) xdHolder.checkUpdatable(projectTeamDAO)
                    if (canDelete) xdHolder.checkDeletable(projectTeamDAO)
                }
                is XdBaseUserGroup -> {
                    if (canRead) xdHolder.checkReadable(userGroupDAO)
                    if (canUpdate) xdHolder.checkUpdatable(userGroupDAO)
                    if (canDelete) xdHolder.checkDeletable(userGroupDAO)
                }
                else -> throwEntityIsNotSupported(xdHolder)
            }
        }

    /**
     * Teams are wrapped by the team DAO and converted with toTeamGroup; the cast requires that DAO
     * to wrap teams as JetPassProjectTeam.
     */
    fun wrapEntityAsGroup(xd: XdAuthorityHolder): UserGroup {
        return when (xd) {
            is XdProjectTeam -> (projectTeamDAO.wrapEntity(xd) as JetPassProjectTeam).toTeamGroup()
            is XdBaseUserGroup -> userGroupDAO.wrapEntity(xd)
            else -> throwEntityIsNotSupported(xd)
        }
    }

    /**
     * An unknown id is silently ignored, and so is a holder of any other subtype, because the when
     * has no else branch.
     */
    fun uniformlyAddUser(groupId: String, xdUser: XdBaseUser) {
        resolveOrNull(groupId)?.let { xd ->
            when (xd) {
                is XdBaseUserGroup -> xd.addUser(xdUser)
                is XdProjectTeam -> {
                    // Read in its own read-only transaction; the user is added directly only when
                    // no transitive membership already includes them.
                    val alreadyContainedTransitiveUser = legacyTransactional(readonly = true) {
                        xd.transitiveUsers.contains(xdUser)
                    }
                    if (!alreadyContainedTransitiveUser) xd.users.add(xdUser)
                }
            }
        }
    }

    /**
     * The union shares the lazily built executor, so later queries on it search groups and teams
     * together.
     */
    fun combineSequences(groups: Sequence<UserGroup>, teams: Sequence<ProjectTeam>): Sequence<AuthorityHolder> {
        return GroupsAndTeamsUnionSequence(
            executor = mixedQueryExecutor as GroupsAndTeamsQueryExecutor,
            groupDAO = userGroupDAO,
            teamsDAO = projectTeamDAO,
            groups = groups,
            teams = teams
        )
    }

    /**
     * The message names the persistent entity type of the rejected holder.
     */
    private fun throwEntityIsNotSupported(xd: XdEntity): Nothing {
        throw DataAccessException("Entity type [${getEntityType(xd.javaClass).entityType}] as user group is not supported")
    }

    /**
     * Central version gate: null whenever NEW_TEAMS is requested, otherwise the body's result. A
     * null body result also makes a following ?: fall back.
     */
    private fun <T : Any> takeIfInitialApi(body: () -> T?) = if (isApiRequested(APIVersion.NEW_TEAMS)) null else body()

    /**
     * Returns normally under the initial API, which lets catch blocks go on to the team fallback.
     */
    private fun Exception.rethrowIfNotInitialApi() {
        if (isApiRequested(APIVersion.NEW_TEAMS)) throw this
    }

    /**
     * A union whose query and ordering keep groups and teams mixed, instead of handling each side
     * separately.
     */
    private class GroupsAndTeamsUnionSequence(
        private val executor: GroupsAndTeamsQueryExecutor,
        private val groupDAO: JetPassUserGroupDAO,
        private val teamsDAO: JetPassProjectTeamDAO,
        groups: Sequence<UserGroup>,
        teams: Sequence<ProjectTeam>
    ) : UnionSequence<AuthorityHolder>(groups, teams) {
        /**
         * Stripped property name of getName, compared in orderBy to detect a sort by name.
         */
        private val nameProp = UserGroup::getName.getStrippedName()

        /**
         * The query runs once over the mixed root with the combined security. The result is then
         * split by subtype into DAO-backed sequences and wrapped in a new union, so chained query
         * or orderBy calls stay mixed.
         */
        override fun query(query: String?): Sequence<AuthorityHolder> {
            return legacyTransactional {
                val queried = executor.parse(query).execute()
                GroupsAndTeamsUnionSequence(
                    executor = executor,
                    groupDAO = groupDAO,
                    teamsDAO = teamsDAO,
                    groups = queried.filterIsInstance(XdBaseUserGroup).toSequence(groupDAO),
                    teams = queried.filterIsInstance(XdProjectTeam).toSequence(teamsDAO)
                )
            }
        }

        /**
         * A name sort merges the two individually sorted sides through SortingIterator, and a null
         * asc means ascending. Any other field falls back to UnionSequence's own ordering.
         */
        override fun orderBy(fieldName: String, asc: Boolean?): Sequence<AuthorityHolder> {
            return if (fieldName == nameProp) {
                val iterator = SortingIterator(
                    left.orderBy(fieldName, asc).iterator(),
                    right.orderBy(fieldName, asc).iterator(),
                    AuthorityHolder::getName,
                    asc ?: true
                )
                // The merged order is fully materialised, so the whole result is loaded at this
                // point.
                ListSequence(iterator.asSequence().toList())
            } else {
                super.orderBy(fieldName, asc)
            }
        }
    }

    /**
     * Executes filter queries over the common XdAuthorityHolder root, using security that
     * delegates per subtype.
     */
    private class GroupsAndTeamsQueryExecutor(
        groupsSecurity: Security<XdBaseUserGroup>,
        teamsSecurity: Security<XdProjectTeam>
    ) : QueryExecutor<XdAuthorityHolder>(
        root = XdAuthorityHolder,
        security = GroupsAndTeamsSecurity(groupsSecurity, teamsSecurity)
    ) {
        /**
         * Field executors are assigned after the superclass constructor has run;
         * GroupAndTeamFieldExecutorBundle supplies the fields that apply to both types.
         */
        init {
            fieldExecutorBundles = listOf(GroupAndTeamFieldExecutorBundle())
        }
    }

    /**
     * Routes each check to the security of the entity's subtype; null and any other subtype are
     * always denied.
     */
    private class GroupsAndTeamsSecurity(
        private val groupsSecurity: Security<XdBaseUserGroup>,
        private val teamsSecurity: Security<XdProjectTeam>
    ) : Security<XdAuthorityHolder> {
        override fun canRead(xd: XdAuthorityHolder?): Boolean = when (xd) {
            is XdBaseUserGroup -> groupsSecurity.canRead(xd)
            is XdProjectTeam -> teamsSecurity.canRead(xd)
            else -> false
        }

        override fun canUpdate(xd: XdAuthorityHolder?): Boolean = when (xd) {
            is XdBaseUserGroup -> groupsSecurity.canUpdate(xd)
            is XdProjectTeam -> teamsSecurity.canUpdate(xd)
            else -> false
        }

        override fun canDelete(xd: XdAuthorityHolder?): Boolean = when (xd) {
            is XdBaseUserGroup -> groupsSecurity.canDelete(xd)
            is XdProjectTeam -> teamsSecurity.canDelete(xd)
            else -> false
        }

        /**
         * Splits the query by subtype, applies each side's own security filter and unions the
         * results, so holders of neither subtype are dropped.
         */
        override fun filter(unsecured: XdQuery<out XdAuthorityHolder>): XdQuery<XdAuthorityHolder> {
            return groupsSecurity.filter(unsecured.filterIsInstance(XdBaseUserGroup)).union(
                teamsSecurity.filter(unsecured.filterIsInstance(XdProjectTeam))
            )
        }
    }
}
