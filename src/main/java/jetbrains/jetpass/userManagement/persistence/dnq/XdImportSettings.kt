package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdRequiredStringProp
import java.io.File

/**
 * Where data to import is read from.
 */
class XdImportSettings(entity: Entity) : XdSettings(entity) {
    companion object : XdUUIDSingletonEntityType<XdImportSettings>() {
        const val TYPE = "import"

        /** Default folder: "jetpass-import" in the system's temporary folder. */
        val DEFAULT_IMPORT_FOLDER: String get() = File(System.getProperty("java.io.tmpdir"), "jetpass-import").path

        override fun XdImportSettings.initSingleton() = reset()
    }

    override val type: String get() = TYPE

    var importFolder by xdRequiredStringProp()

    override fun reset() {
        importFolder = DEFAULT_IMPORT_FOLDER
    }
}
