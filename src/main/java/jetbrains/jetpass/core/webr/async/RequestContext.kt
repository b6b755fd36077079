package jetbrains.jetpass.core.webr.async

import jetbrains.jetpass.core.threading.ThreadLocalProperty

/**
 * Data of the request the current thread serves, set by the code that receives the request.
 */
object RequestContext {
    /**
     * The client address of the current request, null outside a request.
     */
    var remoteAddr: String? by ThreadLocalProperty(RequestContext::class.simpleName) { null }
}
