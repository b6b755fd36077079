/*
 * Exposes stored backup settings as the API item; each getter opens its own legacyTransactional
 * block and reads the entity anew, while the read-only flag comes from the store's environment
 * config instead.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.jetpass.api.settings.BackupSettings
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdBackupSettings

/**
 * The entity store, obtained through the bean delegate and shared by every instance in this file.
 */
private val persistentEntityStore by bean<PersistentEntityStoreImpl>()

class JetPassBackupSettings(xd: XdBackupSettings, container: JetPassDAOContainer) : JetPassSettings<XdBackupSettings>(xd, container), BackupSettings {
    // Each getter runs in its own transaction, so values read one after another need not come from
    // one snapshot.
    override val archiveType: String? get() = legacyTransactional { xd.archiveType }
    override val backupFolder: String? get() = legacyTransactional { xd.backupFolder }
    override val namePrefix: String? get() = legacyTransactional { xd.namePrefix }
    override val cronExpression: String? get() = legacyTransactional { xd.cronExpression }
    override val countToKeep: Int get() = legacyTransactional { xd.countToKeep }

    /**
     * The read-only switch belongs to the store, not to the stored settings.
     */
    override val isDatabaseReadonly: Boolean get() = persistentEntityStore.environment.environmentConfig.envIsReadonly
}

