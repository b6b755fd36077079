/*
 * Sets up a field executor bundle for XdSettings as a Spring component. Its init block marks id
 * and type as primary and identity fields and adds a UUID query named "Settings". Through
 * queryType, it then registers one constant on the type field for each of six settings subtypes.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBackupSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdInternalSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdSMTPSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdSettings
import kotlinx.dnq.XdEntityType
import org.springframework.stereotype.Component

@Component
class SettingsFieldExecutorBundle : XdFieldExecutorBundle<XdSettings>(XdSettings.Companion) {
  init {
    primaryFields += listOf<String>("id", "type")
    identityFields += listOf<String>("id", "type")
    queryUUID(XdSettings, "Settings")
    queryType(XdLicenseSettings, "license", "Get license settings")
    queryType(XdPublicSettings, "public", "Get public settings")
    queryType(XdInternalSettings, "internal", "Get internal settings")
    queryType(XdSMTPSettings, "smtp", "Get smtp settings")
    queryType(XdJabberSettings, "jabber", "Get jabber settings")
    queryType(XdBackupSettings, "backup", "Get backup settings")
  }

  /**
   * The bound on ET limits entityType to XdSettings subtypes, and placeholder names the constant,
   * such as "license".
   */
  public fun <ET : XdSettings> queryType(
    entityType: XdEntityType<out ET>,
    placeholder: String,
    description: String,
  ): Unit {
    // entityType.all() sits inside a lambda, so it is not evaluated while the constant is
    // registered.
    queryConst("type", placeholder, description) { entityType.all() }
  }
}
