package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.query.XdMutableQuery
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils
import jetbrains.jetpass.userManagement.persistence.UserAlreadyExistsException
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdPermanentToken
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdRefreshToken
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdChild0_1
import kotlinx.dnq.xdChild1
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdLink0_N
import mu.KLogging
import org.joda.time.DateTime
import java.security.MessageDigest
import java.util.UUID

/**
 * A registered user: has a profile, credentials ([details]) in auth modules, tokens and favourite
 * projects.
 */
class XdUser(entity: Entity) : XdBaseUser(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdUser>() {
        private val logger = KLogging().logger

        /**
         * Creates a user with an empty profile. The user joins the auto-join groups and the
         * licences that cover one of its groups.
         */
        fun new(login: String): XdUser = new {
            this.login = login
            name = login
            created = DateTime.now()
            banned = false
            profile = XdProfile.new()
        }.also { it.autoJoin() }

        /**
         * Creates a user for the e-mail address and mails an invitation with a link to [baseUrl]
         * (the server's home URL when null). An address some user already has is refused.
         */
        fun invite(email: String, baseUrl: String?): XdUser {
            val address = email.trim()
            if (XdEmailContact.all().asSequence().any { it.user != null && it.email.equals(address, ignoreCase = true) }) {
                throw UserAlreadyExistsException(address)
            }
            val login = freeLogin(LoginUtils.fix(address.substringBefore('@')))
            val user = new(login)
            user.profile.setEmail(address, false)
            val link = baseUrl ?: XdRoots.rootService.homeUrl ?: ""
            XdSMTPSettings.instance.sendMail(address, "Invitation",
                    "<p>You are invited to join <a href=\"${link.escapeHtml()}\">${link.escapeHtml()}</a> with the login " +
                            "<b>${login.escapeHtml()}</b>.</p>")
            logger.info { "User $login invited by mail to $address" }
            return user
        }

        /** [login], or the first of login2, login3, ... no user has. */
        private fun freeLogin(login: String): String =
                generateSequence(1) { it + 1 }.map { if (it == 1) login else "$login$it" }
                        .first { XdBaseUser.all().firstOrNull(XdBaseUser::login eq it) == null }
    }

    override var profile: XdProfile by xdChild1(XdProfile::user)

    override val details: XdMutableQuery<XdBaseUserDetails> by xdChildren0_N(XdBaseUserDetails::user)

    override val refreshTokens: XdMutableQuery<XdRefreshToken> by xdChildren0_N(XdRefreshToken::user)

    override val permanentTokens: XdMutableQuery<XdPermanentToken> by xdChildren0_N(XdPermanentToken::user)

    /** The same link as [sshPublicKeys], under the name the personal-data export uses. */
    val sshKeys: XdMutableQuery<XdSshPublicKey> by xdChildren0_N(XdSshPublicKey::user, dbName = "sshPublicKeys")

    val favoriteProjects: XdMutableQuery<XdProject> by xdLink0_N(XdProject)

    var endUserAgreementConsent: XdEndUserAgreementConsent? by xdChild0_1(XdEndUserAgreementConsent::user)

    /** When the personal data of the user was erased; null while it was not. */
    var eraseTimestamp by xdDateTimeProp()

    private fun autoJoin() {
        XdBaseUserGroup.queryAutoJoinGroups().toList().forEach { it.addUser(this) }
        val groups = transitiveGroups.toList().toSet()
        XdLicenseSettings.all().toList()
                .filter { license -> license.autoJoinGroups.asSequence().any { it in groups } }
                .forEach { it.users.add(this) }
    }

    /**
     * Merges [usersToMerge] into this user: everything they own or belong to moves here, they are
     * deleted, and their ids stay as aliases of this user. The given non-null values are applied
     * afterwards.
     */
    fun merge(usersToMerge: List<XdUser>, login: String?, name: String?, email: String?, emailVerified: Boolean?, jabber: String?, banned: Boolean?): XdUser {
        usersToMerge.distinct().filter { it != this }.forEach { it.delete(this, XdMergeAction.MERGE) }
        login?.let { this.login = it }
        name?.let { this.name = it }
        email?.let { profile.setEmail(it, emailVerified) }
        jabber?.let { profile.setJabber(it, null) }
        banned?.let { this.banned = it }
        return this
    }

    /** On a merge into another user, also moves credentials, tokens, favourites, consent and contacts. */
    override fun moveTo(successor: XdUUIDObject, action: XdMergeAction) {
        super.moveTo(successor, action)
        if (successor !is XdUser || action != XdMergeAction.MERGE) return
        details.toList().forEach { it.user = successor }
        refreshTokens.toList().forEach { it.user = successor }
        permanentTokens.toList().forEach { it.user = successor }
        favoriteProjects.toList().forEach { successor.favoriteProjects.add(it) }
        if (successor.endUserAgreementConsent == null) endUserAgreementConsent?.let { successor.endUserAgreementConsent = it }
        val target = successor.profile
        profile.email?.takeIf { target.email == null }?.let { target.setEmail(it.email, it.verified) }
        profile.jabber?.takeIf { target.jabber == null }?.let { target.setJabber(it.jabber, it.verified) }
    }

    /** This user has [email] verified, in the profile or in some credentials. */
    fun isVerifiedEmail(email: String): Boolean =
            (listOf(profile.email) + details.asSequence().map { it.email })
                    .any { it != null && it.verified && it.email.equals(email, ignoreCase = true) }

    /** Records that the user accepted the current end-user agreement, from [remoteAddr]. */
    fun acceptEndUserAgreement(remoteAddr: String?): XdEndUserAgreementConsent {
        val agreement = XdPublicSettings.instance.endUserAgreement
        val consent = XdEndUserAgreementConsent.new {
            majorVersion = agreement.majorVersion
            minorVersion = agreement.minorVersion
            acceptTime = DateTime.now()
            remoteAddress = remoteAddr
        }
        endUserAgreementConsent = consent
        return consent
    }

    fun revokeEndUserAgreementConsent() {
        endUserAgreementConsent?.delete()
    }

    /**
     * Replaces login and name by an anonymous value (a hash of the login with
     * [hashAnonymization], otherwise a random id), removes contacts, avatar, VCS names, SSH keys
     * and the recorded access data, and marks the audit events of the user and of the accounts
     * merged into it as erased.
     */
    fun erasePersonalData(txn: TransientStoreSession, hashAnonymization: Boolean) {
        val anonymous = "deleted-" + if (hashAnonymization) {
            MessageDigest.getInstance("SHA-256").digest(login.toByteArray()).joinToString("") { "%02x".format(it) }.take(16)
        } else {
            UUID.randomUUID().toString().take(8)
        }
        val now = DateTime.now()
        login = anonymous
        name = anonymous
        banReason = null
        profile.email?.delete()
        profile.unverifiedEmail?.delete()
        profile.jabber?.delete()
        profile.avatar?.delete()
        vcsUserNames.toList().forEach { it.delete() }
        sshPublicKeys.toList().forEach { it.delete() }
        details.toList().forEach {
            it.email?.delete()
            it.lastAccessAddress = null
            it.lastAccessUserAgent = null
        }
        endUserAgreementConsent?.remoteAddress = null
        eraseTimestamp = now
        uuidWithMerged.forEach { id -> XdEvent.query(XdEvent::entityId eq id).toList().forEach { it.eraseTimestamp = now } }
        txn.flush()
    }

    /** The user's own uuid first, then the uuid of every account merged into it. */
    val uuidWithMerged: Sequence<String>
        get() = sequenceOf(uuid) + history.query(XdHistoryUUID::mergeAction eq XdMergeAction.MERGE).asSequence().map(XdHistoryUUID::uuid)
}

internal fun String.escapeHtml(): String =
        replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
