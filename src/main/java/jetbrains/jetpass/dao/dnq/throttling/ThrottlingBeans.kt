/*
 * Spring configuration that wires up the username throttler: a bucket map built from the default
 * settings, a white list, and a limiter that combines the two. Once built, the limiter reads the
 * stored enabled flag and trusted keys from XdRoots.throttlingSettings inside legacyTransactional,
 * which replaces whatever white list it started with.
 */
package jetbrains.jetpass.dao.dnq.throttling

import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Scope

@Configuration
open class ThrottlingBeans {

    @Bean
    open fun usernameLeakyBucketMap(): UsernameLeakyBucketMap {
        return UsernameLeakyBucketMap(defaultLeakyBucketMapSettings)
    }

    @Bean
    @Scope("local")
    open fun usernameWhiteList(): UsernameWhiteList {
        return UsernameWhiteList()
    }

    @Bean
    @Scope("local")
    open fun loginThrottler(usernameLeakyBucketMap: UsernameLeakyBucketMap, usernameWhiteList: UsernameWhiteList): UsernameRateLimiter {
        return UsernameRateLimiter(usernameLeakyBucketMap, usernameWhiteList).apply {
            legacyTransactional { applyStoredSettings(XdRoots.throttlingSettings) }
        }
    }

}
