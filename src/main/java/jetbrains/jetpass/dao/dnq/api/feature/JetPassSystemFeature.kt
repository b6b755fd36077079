package jetbrains.jetpass.dao.dnq.api.feature

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.userManagement.persistence.feature.FeatureFlag

/**
 * A feature switched on or off for everyone.
 */
class JetPassSystemFeature<T : Any>(flag: FeatureFlag<T>, container: JetPassDAOContainer) : JetPassHubFeature<T>(flag, container)
