package jetbrains.jetpass.core.throttling

/**
 * The key's bucket is full.
 */
class RateExceededException : Exception("Rate limit exceeded")

/**
 * The key map already tracks as many keys as it may, so a new key cannot be counted.
 */
class MaxSizeExceededException : Exception("Too many keys are tracked")

/**
 * The key map cannot shrink below the number of keys it tracks.
 */
class KeyMapMaxSizeUpdateException(val proposedSize: Int, val currentSize: Int) :
        Exception("Cannot set the maximum size to $proposedSize while $currentSize keys are tracked")
