/*
 * JMX management interface for the username limiter; it adds nothing to RateLimiterMBean.
 */
package jetbrains.jetpass.dao.dnq.throttling

interface UsernameRateLimiterMBean: RateLimiterMBean
