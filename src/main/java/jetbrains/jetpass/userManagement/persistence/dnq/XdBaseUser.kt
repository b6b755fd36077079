package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.query.XdMutableQuery
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdApprovedScope
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdPermanentToken
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdRefreshToken
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.queryOf
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredDateTimeProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/**
 * A user: a registered user ([XdUser]) or the anonymous guest ([XdGuestUser]).
 */
abstract class XdBaseUser(entity: Entity) : XdAuthorityHolder(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdBaseUser>()

    var login by xdRequiredStringProp(unique = true)

    /** The full name. */
    override var name by xdRequiredStringProp()

    /** The name shown to others: the full name, or the login when the name is blank. */
    val visibleName: String get() = name.ifBlank { login }

    override val presentation: String get() = login

    var banned by xdBooleanProp()

    /** The same stored flag as [banned]. */
    @set:JvmName("setIsBanned")
    var isBanned by xdBooleanProp(dbName = "banned")

    var banReason by xdStringProp()

    var created by xdRequiredDateTimeProp()

    /** The same stored time as [created]. */
    var creationTime by xdDateTimeProp(dbName = "created")

    /** When the user last logged in. */
    var lastAccessTime by xdDateTimeProp()

    open val profile: XdProfile? get() = null

    /** The groups the user was added to directly. */
    val groups: XdMutableQuery<XdBaseUserGroup> by xdLink0_N(XdBaseUserGroup::users)

    /** The project teams the user was added to directly. */
    val teams: XdMutableQuery<XdProjectTeam> by xdLink0_N(XdProjectTeam::users)

    val vcsUserNames: XdMutableQuery<XdVCSUserName> by xdChildren0_N(XdVCSUserName::user)

    val sshPublicKeys: XdMutableQuery<XdSshPublicKey> by xdChildren0_N(XdSshPublicKey::user)

    val licenses: XdMutableQuery<XdLicenseSettings> by xdLink0_N(XdLicenseSettings::users)

    /** The user's links to dashboards (own, shared or favourite), in the user's order. */
    val dashboards: XdMutableQuery<XdUserDashboard> by xdLink0_N(XdUserDashboard::user)

    val approvedScopes: XdMutableQuery<XdApprovedScope> by xdChildren0_N(XdApprovedScope::user)

    open val details: XdQuery<XdBaseUserDetails> get() = XdBaseUserDetails.emptyQuery()

    open val refreshTokens: XdQuery<XdRefreshToken> get() = XdRefreshToken.emptyQuery()

    open val permanentTokens: XdQuery<XdPermanentToken> get() = XdPermanentToken.emptyQuery()

    /** The groups the user belongs to: direct groups, all their ancestors, and the All Users group. */
    val transitiveGroups: XdQuery<XdBaseUserGroup>
        get() {
            val result = LinkedHashSet<XdBaseUserGroup>()
            groups.toList().forEach { group -> result.addAll(group.selfAndAncestors()) }
            result.addAll(XdAllUsersGroup.all().toList())
            return XdBaseUserGroup.queryOf(*result.toTypedArray())
        }

    /** The teams the user belongs to: direct teams and the teams including one of [transitiveGroups]. */
    val transitiveTeams: XdQuery<XdProjectTeam>
        get() {
            val result = LinkedHashSet(teams.toList())
            transitiveGroups.asSequence().forEach { result.addAll(it.teams.toList()) }
            return XdProjectTeam.queryOf(*result.toTypedArray())
        }

    /** Every contact of the user: the profile's and those of the user's credentials. */
    val contacts: XdQuery<XdContact>
        get() {
            val own = profile?.let { listOf(it.email, it.unverifiedEmail, it.jabber) }.orEmpty()
            return XdContact.queryOf(*(own + details.asSequence().map { it.email }).toTypedArray())
        }

    // The members below are read by the query language (evaluated through their getters).

    val isGuest: Boolean get() = this is XdGuestUser

    /** The roles granted to the user directly, in any project. */
    val ownRoles: XdQuery<XdRole> get() = roles.mapDistinct(XdProjectRole::role)

    /** The auth modules the user has credentials in. */
    val authModules: XdQuery<XdAuthModule> get() = details.mapDistinct(XdBaseUserDetails::authSetting)

    /** The profile e-mail address. */
    val email: String? get() = profile?.email?.email

    val emailVerified: Boolean get() = profile?.email?.verified == true

    /** The profile jabber address. */
    val jabber: String? get() = profile?.jabber?.jabber

    val jabberVerified: Boolean get() = profile?.jabber?.verified == true

    /** The service the user's credentials were imported from (the first such credentials). */
    val originService: XdService?
        get() = details.asSequence().filterIsInstance<XdPasswordUserDetails>().firstNotNullOfOrNull { it.originService }

    /** The login of the user's built-in credentials. */
    val authLogin: String? get() = details.asSequence().filterIsInstance<XdLoginUserDetails>().firstNotNullOfOrNull { it.login }

    /** The e-mail of the user's credentials (the first that has one). */
    val authEmail: String? get() = details.asSequence().firstNotNullOfOrNull { it.email?.email }

    /** The jabber address kept with the user's credentials, when there is one. */
    val authJabber: String? get() = contacts.asSequence().filterIsInstance<XdJabberContact>().firstOrNull { it.details != null }?.jabber

    /** The fingerprint of the user's SSH public key (the first one). */
    val sshPublicKey: String? get() = sshPublicKeys.asSequence().firstOrNull()?.fingerPrint

    /** The services whose licences cover the user. */
    val licensedServices: XdQuery<XdService> get() = licenses.mapDistinct(XdLicenseSettings::service)

    /** The name of the user's licence (the first one). */
    val licenseName: String? get() = licenses.asSequence().firstNotNullOfOrNull { it.licenseName }

    val hasApprovedResources: Boolean get() = approvedScopes.isNotEmpty

    val hasRefreshTokens: Boolean get() = refreshTokens.isNotEmpty

    val hasPermanentTokens: Boolean get() = permanentTokens.isNotEmpty

    /** The user has accepted the current major version of the end-user agreement. */
    val agreementAccepted: Boolean
        get() = (this as? XdUser)?.endUserAgreementConsent?.majorVersion == XdPublicSettings.instance.endUserAgreement.majorVersion

    /**
     * Gives the dashboards the user owns to the successor user; on a merge, also moves
     * memberships, licences, dashboard links, keys, VCS names and approved scopes.
     */
    override fun moveTo(successor: XdUUIDObject, action: XdMergeAction) {
        super.moveTo(successor, action)
        if (successor !is XdBaseUser) return
        XdDashboard.all().toList().filter { it.owner == this }.forEach { it.owner = successor }
        if (action != XdMergeAction.MERGE) return
        groups.toList().forEach { it.removeUser(this); it.addUser(successor) }
        teams.toList().forEach { it.users.remove(this); it.users.add(successor) }
        licenses.toList().forEach { licenses.remove(it); successor.licenses.add(it) }
        dashboards.toList().forEach { link ->
            if (successor.dashboards.asSequence().any { it.reference == link.reference }) link.delete() else link.user = successor
        }
        sshPublicKeys.toList().forEach { key ->
            if (successor.sshPublicKeys.asSequence().any { it.fingerPrint == key.fingerPrint }) key.delete() else key.user = successor
        }
        vcsUserNames.toList().forEach { vcs ->
            if (successor.vcsUserNames.asSequence().any { it.name == vcs.name }) vcs.delete() else vcs.user = successor
        }
        approvedScopes.toList().forEach { it.user = successor }
    }
}
