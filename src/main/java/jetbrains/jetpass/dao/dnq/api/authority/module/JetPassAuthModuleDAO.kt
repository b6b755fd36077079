package jetbrains.jetpass.dao.dnq.api.authority.module

import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.authmodule.CoreAuthModuleHolder

/**
 * Both beans come from SpringUtils delegates, not from constructor injection.
 */
private val hubPrincipalManager by SpringUtils.bean<HubPrincipalManager>(null, false)
private val coreAuthModuleHolder by SpringUtils.bean<CoreAuthModuleHolder>(null, false)
