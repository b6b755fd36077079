package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.api.settings.BackupSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdBackupSettings

/**
 * The backup just started: where it is written, taken from the settings when it started.
 */
class BackupStatus(xd: XdBackupSettings) : BackupSettings.Status {
    val backupFolder: String? = xd.backupFolder
    val namePrefix: String? = xd.namePrefix
    val archiveType: String? = xd.archiveType
}
