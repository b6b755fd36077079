package jetbrains.jetpass.dao.dnq.api

/**
 * An empty string becomes null, so clearing a field through the API stores no value.
 */
fun String.nullIfEmpty(): String? = ifEmpty { null }
