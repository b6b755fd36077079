package jetbrains.jetpass.dao.dnq.api.dashboard

import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.SpringUtils

/**
 * Top-level and private, so one instance is shared by everything in this file.
 */
private val hubPrincipalManager: HubPrincipalManager by SpringUtils.bean(null, false)
