/*
 * Wraps a persistent user entity (XdBaseUser) and exposes it through the User API interface. Every
 * override reads the entity, held as xd, inside legacyTransactional; getAvatar does so through
 * getProfile. Related entities are wrapped through DAOs taken from the container. List results are
 * fully built with toList before the transaction block returns, while Sequence results come from
 * toSequence over the entity links. Whether the entity is an XdUser or an XdGuestUser decides
 * which data is available.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import java.util.Calendar

import jetbrains.jetpass.api.APIVersion
import jetbrains.jetpass.api.authority.Profile
import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.profile.Avatar
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.settings.LicenseSettings
import jetbrains.jetpass.api.settings.Locale
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.isApiRequested
import jetbrains.jetpass.dao.dnq.api.toCalendar
import jetbrains.jetpass.dao.dnq.api.toSequence
import jetbrains.jetpass.dao.dnq.api.authority.auth.JetPassApprovedScope
import jetbrains.jetpass.dao.dnq.api.authority.auth.JetPassPermanentToken
import jetbrains.jetpass.dao.dnq.api.authority.auth.JetPassRefreshToken
import jetbrains.jetpass.dao.dnq.api.authority.profile.JetPassBaseContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings
import jetbrains.jetpass.dao.dnq.api.authority.profile.JetPassDefaultAvatar
import jetbrains.jetpass.dao.dnq.api.sequence.UnionSequence
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.sequence.impl.EmptySequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdGuestUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.isEmpty

/**
 * The entity and container go to JetPassAuthorityHolder. The methods below read the entity as xd
 * and take from container the DAOs that wrap related entities.
 */
open class JetPassUser(xdUser: XdBaseUser, container: JetPassDAOContainer) : JetPassAuthorityHolder<XdBaseUser>(xdUser, container), User {

  /**
   * When a stored profile exists it is wrapped in JetPassProfile; otherwise a new anonymous
   * Profile object is built on each call.
   */
  override fun getProfile(): Profile = legacyTransactional {
    val profile = xd.profile
    if (profile != null) {
      JetPassProfile(profile, container)
    } else {
      // Users without a stored profile get a default one with no contacts
      object : Profile {
        /**
         * The default avatar is derived from the user entity itself, not from any profile data.
         */
        override fun getAvatar(): JetPassDefaultAvatar = JetPassDefaultAvatar(xd)
        override fun getEmail(): Nothing? = null
        override fun getUnverifiedEmail(): Nothing? = null
        override fun getJabber(): Nothing? = null
        /**
         * The locale falls back to the instance-wide public setting, read in its own
         * legacyTransactional block because the anonymous object may be used after the outer block
         * has finished.
         */
        override fun getLocale(): Locale = legacyTransactional { XdPublicSettings.instance.locale }
      }
    }
  }

  @Deprecated("Use getProfile().getAvatar() instead", ReplaceWith("getProfile().getAvatar()"))
  fun getAvatar(): Avatar = getProfile().getAvatar()

  override fun getLogin(): String = legacyTransactional { xd.login }

  @Deprecated("Use getProfile().getEmail() or getProfile().getJabber() instead")
  override fun getContacts(): List<JetPassBaseContact<XdContact>> = legacyTransactional {
    // toList builds the whole contact list while the transaction is still open, instead of
    // returning a lazy view.
    xd.contacts.asSequence().map { JetPassBaseContact.toContact(it) }.toList()
  }

  override fun getGroups(): Sequence<UserGroup> = legacyTransactional {
    val groupSeq = xd.groups.toSequence(container.jetPassUserGroupDAO)
    // Say the caller did not request the NEW_TEAMS API and the user belongs to at least one team
    // transitively. Then the team-derived groups are appended to the direct groups through
    // UnionSequence. If NEW_TEAMS was requested, or there are no transitive teams, only the direct
    // groups are returned.
    if (!isApiRequested(APIVersion.NEW_TEAMS) && !xd.transitiveTeams.isEmpty) {
      UnionSequence(groupSeq, xd.transitiveTeams.toGroupSequence(container.jetPassUserGroupDelegatingDAO))
    } else {
      groupSeq
    }
  }

  override fun getTeams(): Sequence<ProjectTeam> = legacyTransactional {
    xd.teams.toSequence(container.jetPassProjectTeamDAO)
  }

  /**
   * Unlike getTeams, which follows the direct team links, this follows the transitiveTeams link.
   */
  override fun getTransitiveTeams(): Sequence<ProjectTeam> = legacyTransactional {
    xd.transitiveTeams.toSequence(container.jetPassProjectTeamDAO)
  }

  override fun getDetails(): Sequence<UserDetails> = legacyTransactional {
    // Only XdUser entities carry details, so guests and other XdBaseUser kinds get EmptySequence.
    if (xd is XdUser) {
      val userDetailsDAO = container.jetPassUserDetailsDAO
      // Details are first filtered down to those compatible with the requested API version, then
      // wrapped by the same DAO.
      userDetailsDAO.filterAPIVersionCompatibleUserDetails(xd.details).toSequence(userDetailsDAO)
    } else {
      EmptySequence
    }
  }

  override fun getVCSUserNames(): List<JetPassVCSUserName> = legacyTransactional {
    xd.vcsUserNames.asSequence().map { JetPassVCSUserName(it.name) }.toList()
  }

  override fun getSshPublicKeys(): List<JetPassSshPublicKey> = legacyTransactional {
    xd.sshPublicKeys.asSequence().map { JetPassSshPublicKey(it) }.toList()
  }

  override fun getLicenses(): Sequence<LicenseSettings> = legacyTransactional {
    // Entries come back from the general settings DAO, so each one is cast to LicenseSettings.
    xd.licenses.toSequence(container.jetPassSettingsDAO).map { it as LicenseSettings }
  }

  override fun getRefreshTokens(): List<JetPassRefreshToken> = legacyTransactional {
    xd.refreshTokens.asSequence().map { JetPassRefreshToken(it, container) }.toList()
  }

  override fun getApprovedScopes(): List<JetPassApprovedScope> = legacyTransactional {
    xd.approvedScopes.asSequence().map { JetPassApprovedScope(it, container) }.toList()
  }

  override fun getPermanentTokens(): List<JetPassPermanentToken> = legacyTransactional {
    xd.permanentTokens.asSequence().map { JetPassPermanentToken(it, container) }.toList()
  }

  override fun isBanned(): Boolean = legacyTransactional { xd.banned }

  override fun getBanReason(): String? = legacyTransactional { xd.banReason }

  /**
   * The creation time is read without a null check. The last access time below may be null, for
   * example for a user who never accessed the system.
   */
  override fun getCreationTime(): Calendar = legacyTransactional { xd.created.toCalendar() }

  fun getLastAccessTime(): Calendar? = legacyTransactional {
    xd.lastAccessTime?.toCalendar()
  }

  /**
   * Guest status comes only from the runtime type of the entity.
   */
  override fun isGuest(): Boolean = legacyTransactional { xd is XdGuestUser }

  override fun getFavoriteProjects(): Iterable<Project> = legacyTransactional {
    if (xd is XdUser) {
      xd.favoriteProjects.toSequence(container.jetPassProjectDAO)
    } else {
      EmptySequence
    }
  }

  /**
   * Returns null for entities that are not XdUser and for users with no recorded consent.
   */
  override fun getEndUserAgreementConsent(): JetPassEndUserAgreementConsent? = legacyTransactional {
    (xd as? XdUser)?.endUserAgreementConsent?.let { JetPassEndUserAgreementConsent(it) }
  }

  /**
   * Same rule as the consent: null unless the entity is an XdUser with an erase timestamp set.
   */
  fun getEraseTimestamp(): Calendar? = legacyTransactional {
    (xd as? XdUser)?.eraseTimestamp?.toCalendar()
  }
}
