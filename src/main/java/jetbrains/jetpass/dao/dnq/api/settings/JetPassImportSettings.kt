/*
 * Exposes the import settings entity through the ImportSettings API, reading the folder from the
 * entity inside a legacyTransactional block on every access.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.api.settings.ImportSettings
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdImportSettings

class JetPassImportSettings(xd: XdImportSettings, container: JetPassDAOContainer) : JetPassSettings<XdImportSettings>(xd, container), ImportSettings {
    override val importFolder: String? get() = legacyTransactional { xd.importFolder }
}
