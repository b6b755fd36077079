package jetbrains.jetpass.dao.dnq.api.feature

import jetbrains.jetpass.api.feature.HubFeature
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.feature.XdHubFeature
import jetbrains.jetpass.userManagement.persistence.feature.FeatureFlag

/**
 * A feature flag with its stored state; a flag never switched has no entity and keeps its
 * default.
 */
open class JetPassHubFeature<T : Any>(val flag: FeatureFlag<T>, val container: JetPassDAOContainer) : HubFeature {
    override val id: String = flag.key

    val xd: XdHubFeature? get() = XdHubFeature.find(flag)

    override fun isEnabled(): Boolean = legacyTransactional { xd?.enabled ?: flag.isEnabledByDefault }
}
