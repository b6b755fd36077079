package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.api.APIVersion

/**
 * Sets the API version on the given [version] for an execution of the given [action].
 *
 * When the given [action] raises an exception, then original version is restored and an exception is propagated.
 * Otherwise, original version will be restored when action returns the result.
 */
inline fun <T> withAPIVersion(version: APIVersion, action: () -> T): T {
  // The outer version is captured before overwriting, so nested calls restore their caller's
  // version on return or exception.
  return APIInvocationContext.apiVersion.let { savedAPIVersion ->
    APIInvocationContext.apiVersion = version
    try {
      action.invoke()
    }
    finally {
      APIInvocationContext.apiVersion = savedAPIVersion
    }
  }
}

/**
 * Sets the API version to `APIVersion.LATEST` for an execution of the given [action].
 *
 * When the given [action] raises an exception, then original version is restored and an exception is propagated.
 * Otherwise, original version will be restored when action returns the result.
 */
inline fun <T> withLatestAPIVersion(action: () -> T): T {
  return withAPIVersion(APIVersion.LATEST, action)
}

/**
 * Checks that the currently requested API version is greater than or equal to the provided [apiVersion].
 */
fun isApiRequested(apiVersion: APIVersion): Boolean {
  // Relies on APIVersion ordering, so any newer requested version also passes the check.
  return APIInvocationContext.apiVersion >= apiVersion
}
