/*
 * Registers the query fields used to filter, sort and identify user groups, as a Spring component
 * built on the authority-holder field bundle. The init block sets the primary and identity field
 * lists and name sorting, then registers each keyword with a description and a function that turns
 * a parsed value into a group query. Role and permission access fields go through the two private
 * accessTuple overloads. These overloads turn a project-role lookup into related groups before
 * handing it to the broader accessTuple overload.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.jetpass.dao.dnq.query.value.QValue
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

@Component
class GroupFieldExecutorBundle :
    AuthorityHolderFieldExecutorBundle<XdBaseUserGroup>(XdBaseUserGroup) {

    // Access queries for groups, built from the project roles the groups hold
    private inline fun <reified V, reified W> accessTuple(
        description: String,
        field1: Pair<String, ValuePattern<V>>,
        field2: Pair<String, ValuePattern<W>>,
        crossinline fn: (V, W) -> XdQuery<XdProjectRole>,
        hidden: Boolean = false
    ) {
        // The converter is fixed to toRelatedGroups, so callers only supply a role query. A
        // crossinline parameter can be called inside a lambda but cannot be passed on as a value,
        // which is why fn is wrapped in a new lambda here.
        accessTuple(
            description,
            field1,
            field2,
            hidden,
            { it.toRelatedGroups() },
            { first: V, second: W -> fn(first, second) }
        )
    }

    /**
     * This is the one-field form of the wrapper above. It lets a lone "project" or "with" value
     * resolve to groups through the same role-to-group conversion.
     */
    private inline fun <reified V> accessTuple(
        description: String,
        field1: Pair<String, ValuePattern<V>>,
        crossinline fn: (V) -> XdQuery<XdProjectRole>,
        hidden: Boolean = false
    ) {
        accessTuple(
            description,
            field1,
            hidden,
            { it.toRelatedGroups() },
            { value: V -> fn(value) }
        )
    }

    init {
        // The primary fields are "is" and "name", while the identity fields on the next line are
        // "id" and "name".
        primaryFields.addAll(listOf("is", "name"))
        identityFields.addAll(listOf("id", "name"))
        sort(XdBaseUserGroup::name)
        queryUUID(XdBaseUserGroup, "Group")
        queryPropertyEquals(
            XdBaseUserGroup::name,
            QValue.groupName,
            "Group with the given name"
        )
        // Only roles in the group's ownRoles link match here.
        query(
            "ownRole",
            QValue.role,
            "Groups that have the given role as an own role",
            { role -> XdBaseUserGroup.filter { it.ownRoles contains role } }
        )
        // This registers a has-any check on ownRoles that is tied to the ownRole keyword.
        queryHasAny(
            XdBaseUserGroup::ownRoles,
            "Groups with own roles",
            "ownRole"
        ) // todo: use meta query
        // The check is on the group's users link, so users reached only through a subgroup do not
        // match.
        query(
            "user",
            QValue.user,
            "Groups that immediately contain the given user",
            { user -> XdBaseUserGroup.filter { it.users contains user } }
        )
        queryHasAny(
            XdBaseUserGroup::users,
            "Groups with users",
            "user"
        ) // todo: use meta query
        // Since parent must equal the given group, only direct children match and deeper
        // descendants do not.
        query(
            "parent",
            QValue.group,
            "Subgroups of the given group",
            { group -> XdBaseUserGroup.filter { it.parent eq group } }
        )
        query(
            "subgroup",
            QValue.group,
            "Group that contains the given group as subgroup",
            { group -> XdBaseUserGroup.filter { it.subgroups contains group } }
        )
        // The team's groups link is returned as is, instead of filtering all groups.
        query(
            "team",
            QValue.team,
            "Groups included to the given project team",
            { team -> team.groups }
        )
        queryHasAny(
            XdBaseUserGroup::subgroups,
            "Groups with subgroups",
            "subgroup"
        )
        queryIs(
            "allUsers",
            "All user group",
            { XdBaseUserGroup.queryIsAllUsers() }
        )
        queryIs(
            "autoJoin",
            "Groups with enabled auto join",
            { XdBaseUserGroup.queryAutoJoinGroups() }
        )
        // For this keyword the query is empty, so "team" matches no groups here.
        queryIs(
            "team",
            "Groups that are teams",
            true,
            { emptyQuery(XdBaseUserGroup) }
        )
        queryHasLink(
            XdBaseUserGroup::icon,
            "Groups with an icon"
        )

        // A group matches when its resource link points to a resource whose project equals the
        // given one.
        query(
            "project",
            QValue.project,
            "Groups from the given project",
            { project -> XdBaseUserGroup.query(XdBaseUserGroup::resource matches (XdResource::project eq project)) }
        )
        // This entry and the next both use the "project" and "with" keywords. The value pattern
        // for "with" (role or permission) fixes the reified types, which picks the getProjectRoles
        // overload.
        accessTuple(
            description = "Groups that have the given role in the given project",
            field1 = "project" to QValue.project,
            field2 = "with" to QValue.role,
            ::getProjectRoles
        )
        accessTuple(
            description = "Groups that have the given permission in the given project",
            field1 = "project" to QValue.project,
            field2 = "with" to QValue.permission,
            ::getProjectRoles
        )
        // When only the project is given, roles are looked up for that project alone, so any role
        // there qualifies.
        accessTuple(
            description = "Groups that have some role in the given project",
            field1 = "project" to QValue.project,
            ::getProjectRoles
        )
        accessTuple(
            description = "Groups that have the given role in some projects",
            field1 = "with" to QValue.role,
            ::getProjectRoles
        )
        accessTuple(
            description = "Groups that have the given permission in some projects",
            field1 = "with" to QValue.permission,
            ::getProjectRoles
        )
    }

}
