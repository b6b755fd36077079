package jetbrains.jetpass.notification

/**
 * A notification (mail, instant message) could not be sent; [code] names the reason for clients.
 */
class NotificationException(val code: String, message: String, cause: Throwable? = null) : RuntimeException(message, cause)
