package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.api.APIVersion
import jetbrains.jetpass.core.threading.ThreadLocalProperty

/**
 * Thread-specific properties, which define the API context.
 */
object APIInvocationContext {
  /**
   * Stores the API version, which is being requested currently.
   */
  var apiVersion by ThreadLocalProperty(APIInvocationContext::class.simpleName, null) {
    // A thread that has not set a version reads INITIAL.
    APIVersion.INITIAL
  }
}
