/*
 * Holds the process-wide metrics factory, looked up as a Spring bean through a property delegate.
 */
@file:JvmName("MetricsFactoryKt")

package jetbrains.jetpass.dao.dnq.api.metrics

import jetbrains.jetpass.spring.SpringUtils

val metricsFactory: MetricsFactory by SpringUtils.bean()
