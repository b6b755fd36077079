/*
 * Configures the user search vocabulary as a Spring component: the constructor's init block feeds
 * keywords, value patterns, descriptions and query-building lambdas into helpers inherited from
 * AuthorityHolderFieldExecutorBundle, bound to the XdBaseUser entity type. Most lambdas turn a
 * parsed value into an XdBaseUser.query over one property, and a few combine two conditions with
 * and/or. Role and permission filters go through the two private accessTuple overloads, which wrap
 * a project-role lookup and forward it to the inherited accessTuple together with
 * RelatedUsersOfRoles. All setup happens once, when the instance is constructed.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.jetpass.dao.dnq.query.value.QValue
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import kotlinx.dnq.query.*
import org.springframework.stereotype.Component

@Component
class UserFieldExecutorBundle : AuthorityHolderFieldExecutorBundle<XdBaseUser>(XdBaseUser) {

    /**
     * This runs after the superclass constructor, so primaryFields, identityFields and the
     * inherited helpers already exist when it fills them.
     */
    init {

        // "name" and "login" also appear in identityFields below, so they belong to both
        // collections.
        primaryFields.addAll(listOf("is", "in", "login", "name"))
        identityFields.addAll(listOf("id", "name", "login", "email", "jabber"))
        // The four sort calls differ only in which optional arguments they pass: a name, and for
        // creationTime an explicit false.
        sort(XdBaseUser::login)
        sort(XdBaseUser::name, "name")
        sort(XdBaseUser::creationTime, "creationTime", false)
        sort(XdBaseUser::lastAccessTime, hidden = false)

        queryUUID(XdBaseUser, "User")

        queryPropertyEquals(XdBaseUser::name, QValue.userName, "Returns a list of users with the specified full name", "name")

        queryPropertyEquals(XdBaseUser::login, QValue.userLogin, "Returns a list of users with the specified login")

        // Both date bounds use strict comparisons, so a user created at exactly the given moment
        // matches neither "after" nor "before".
        query("after", QValue.dateTime, "Returns a list of users that were created after the specified moment") { XdBaseUser.query(XdBaseUser::creationTime gt it) }
        query("before", QValue.dateTime, "Returns a list of users that were created before the specified moment") { XdBaseUser.query(XdBaseUser::creationTime lt it) }

        // The three lastAccess tuples share one keyword and differ in their field sets: only
        // after, only before, or both.
        tuple("lastAccess", "Returns a list of users that logged into Hub after the specified moment", "after" to QValue.dateTime) { XdBaseUser.query(XdBaseUser::lastAccessTime gt it) }
        tuple("lastAccess", "Returns a list of users that logged into Hub before the specified moment", "before" to QValue.dateTime) { XdBaseUser.query(XdBaseUser::lastAccessTime lt it) }
        // Both bounds are exclusive, so for after=T1 and before=T2 a user matches only if T1 <
        // lastAccessTime < T2.
        tuple("lastAccess", "Returns a list of users that logged into Hub during the specified period of time",
                "after" to QValue.dateTime, "before" to QValue.dateTime) { after, before -> XdBaseUser.query((XdBaseUser::lastAccessTime gt after) and (XdBaseUser::lastAccessTime lt before)) }
        queryHasProperty(XdBaseUser::lastAccessTime, "Returns a list of users that logged in at least once", "lastAccess")

        query("vcsUserName", QValue.vcsUserName, "Returns a list of users with the specified username in a VCS") { usersByVcsUserName(it) }
        query("ownRole", QValue.role, "Returns a list of users with the specified role that was granted directly in any project") { XdBaseUser.query(XdBaseUser::ownRoles contains it) }
        queryHasAny(XdBaseUser::ownRoles, "Returns a list of users with any role that was granted directly", "ownRole")

        // Both "in" entries use the same keyword and differ in value pattern: a group matches
        // through transitiveGroups, which includes subgroups, while a team matches through direct
        // team membership.
        query("in", QValue.group, "Returns a list of users that are members of the specified group or any of its subgroups") { XdBaseUser.query(XdBaseUser::transitiveGroups contains it) }
        query("in", QValue.team, "Returns a list of users that are members of the specified project team") { XdBaseUser.query(XdBaseUser::teams contains it) }
        // Unlike "in", this matches only the direct groups property, so members reached only
        // through subgroups are left out.
        query("group", QValue.group, "Returns members of the specified group") { XdBaseUser.query(XdBaseUser::groups contains it) }
        queryHasAny(XdBaseUser::groups, "Returns a list of users that are added to any group explicitly", "group")

        queryIs("guest", "Returns the guest user") { XdBaseUser.query(XdBaseUser::isGuest eq true) }
        queryIs("banned", "Returns a list of banned users") { XdBaseUser.query(XdBaseUser::banned eq true) }

        // "authMethod" and "authModule" build the same authModules query, and only the keyword and
        // description differ.
        query("authMethod", QValue.authModule, "Returns a set of users with user details associated with the specified auth module")  { XdBaseUser.query(XdBaseUser::authModules contains it) }

        query("authModule", QValue.authModule, "Users with user details associated with the specified auth module")  { XdBaseUser.query(XdBaseUser::authModules contains it) }

        // This has-any check for user details is filed under the "authMethod" keyword rather than
        // a separate "details" one.
        queryHasAny(XdBaseUser::details, "Users with some user details", "authMethod")

        query("email", QValue.profileEmail, "Users with the specified email") { XdBaseUser.query(XdBaseUser::email eq it) }
        // The "has" forms test for a non-null property, while the "verified" forms test a boolean
        // flag, so an email can be present but unverified.
        queryHas("email", "Users with defined email") { XdBaseUser.query(XdBaseUser::email ne null) }
        queryHas("verifiedEmail", "Returns a list of users with verified emails") { XdBaseUser.query(XdBaseUser::emailVerified eq true) }

        query("jabber", QValue.jabber, "Returns a list of users with the specified jabber address") { XdBaseUser.query(XdBaseUser::jabber eq it) }
        queryHas("jabber", "Returns a list of users that provided a jabber account") { XdBaseUser.query(XdBaseUser::jabber ne null) }
        queryHas("verifiedJabber", "Returns a list of users with verified jabber accounts") { XdBaseUser.query(XdBaseUser::jabberVerified eq true) }

        query("originService", QValue.service, "Returns a list of users with user details that were imported from the specified service") { XdBaseUser.query(XdBaseUser::originService eq it) }
        queryHas("originService", "Returns a list of users with user details that were imported from any service") { XdBaseUser.query(XdBaseUser::originService ne null) }

        // These auth* queries match values stored in user details, separately from the profile
        // fields email, jabber and login used above.
        query("authLogin", QValue.userCoreLogin, "Returns a list of users with the specified login in their user details") { XdBaseUser.query(XdBaseUser::authLogin eq it) }
        query("authEmail", QValue.authEmail, "Returns a list of users with the specified email in their user details") { XdBaseUser.query(XdBaseUser::authEmail eq it) }
        query("authJabber", QValue.jabber, "Returns a list of users with the specified jabber address in their user details") { XdBaseUser.query(XdBaseUser::authJabber eq it) }

        queryHas("login", "Returns a list of users that have login") { XdBaseUser.query(XdBaseUser::login ne null) }

        query("sshPublicKey", QValue.value, "Returns a user with the specified SSH public key") { XdBaseUser.query(XdBaseUser::sshPublicKey eq it) }
        queryHasAny(XdBaseUser::sshPublicKeys, "Returns a list of users with an SSH public key", "sshPublicKey")

        // The two prefix conditions are joined with or, so the prefix "jo" matches a user whose
        // name starts with it even if the login does not.
        query("nameStartsWith", QValue.value, "Returns a list of users with names or logins that start with the specified prefix") { XdBaseUser.query((XdBaseUser::name startsWith it) or (XdBaseUser::login startsWith it)) }

        query("loginStartsWith", QValue.value, "Returns a list of users with logins that start with the specified prefix", true) { XdBaseUser.query(XdBaseUser::login startsWith it) }

        // The has-any-licenses check uses the keyword "license", while the value-taking queries
        // below use "hasLicense".
        queryHasAny(XdBaseUser::licenses, "Returns a list of users with any license", "license")
        // "hasLicense" is declared twice, with a service pattern matching licensedServices and a
        // plain value pattern matching licenseName by equality.
        query("hasLicense", QValue.service, "Returns a list of users with the specified license") { XdBaseUser.query(XdBaseUser::licensedServices contains it) }
        query("hasLicense", QValue.value, "Returns a list of users with the specified license") { XdBaseUser.query(XdBaseUser::licenseName eq it) }

        // These keywords contain spaces and each test a single boolean property of the user.
        queryHas("approved resource", "Returns a list of users with approved resources") { XdBaseUser.query(XdBaseUser::hasApprovedResources eq true) }
        queryHas("refresh token", "Returns a list of users with refresh tokens") { XdBaseUser.query(XdBaseUser::hasRefreshTokens eq true) }
        queryHas("permanent token", "Returns a list of users with created permanent tokens") { XdBaseUser.query(XdBaseUser::hasPermanentTokens eq true) }
        queryHas("accepted end-user agreement", "Returns a list of users that accepted current version of the end-user agreement") { XdBaseUser.query(XdBaseUser::agreementAccepted eq true) }

        // Builds the same teams query as the team form of "in".
        query("team", QValue.team, "Returns a list of members of the specified team") { XdBaseUser.query(XdBaseUser::teams contains it) }

        // Every accessTuple passes the same getProjectRoles reference, which resolves to the
        // overload whose parameters match the value types of the given fields: project and role
        // here, project and permission next, and single project, role or permission after that.
        accessTuple("Returns a list of users with the specified role assigned in the specified project",
                       "project" to QValue.project, "with" to QValue.role, ::getProjectRoles)

        accessTuple("Returns a list of users with the specified permission granted in the specified project",
                       "project" to QValue.project, "with" to QValue.permission, ::getProjectRoles)

        accessTuple("Returns a list of users with any role assigned in the specified project",
                       "project" to QValue.project, ::getProjectRoles)

        accessTuple("Returns a list of users with the specified role assigned in any project",
                       "with" to QValue.role, ::getProjectRoles)

        accessTuple("Returns a list of users with the specified permission granted in any project",
                       "with" to QValue.permission, ::getProjectRoles)
    }

    /**
     * Two-field form: V and W are reified from the two ValuePatterns, fn is wrapped in a lambda,
     * which is why it must be crossinline, and the call goes on to the inherited accessTuple with
     * hidden moved ahead of RelatedUsersOfRoles.
     */
    private inline fun <reified V, reified W> accessTuple(description: String, field1: Pair<String, ValuePattern<V>>, field2: Pair<String, ValuePattern<W>>,
                               crossinline fn: (V, W) -> XdQuery<XdProjectRole>, hidden: Boolean = false) =
            accessTuple(description, field1, field2, hidden, RelatedUsersOfRoles, { first: V, second: W -> fn(first, second) })

    /**
     * One-field form with the same wrapping and argument order, chosen by overload resolution when
     * a call supplies a single field pair.
     */
    private inline fun <reified V> accessTuple(description: String, field1: Pair<String, ValuePattern<V>>,
                                crossinline fn: (V) -> XdQuery<XdProjectRole>, hidden: Boolean = false) =
            accessTuple(description, field1, hidden, RelatedUsersOfRoles, { value: V -> fn(value) })
}
