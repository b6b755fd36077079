@file:JvmName("JetPassObservableDAOKt")

package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.spring.SpringUtils

// Multiplexer bean shared by all observable DAOs, resolved from the Spring context
internal val daoEventMultiplexer by SpringUtils.bean<JetPassDAOEventMultiplexer>()
