package jetbrains.jetpass.core.lang

/**
 * One of two values: a success value or a failure value.
 */
sealed class Either<out S, out F> {
    class Success<out S>(val value: S) : Either<S, Nothing>()
    class Failure<out F>(val value: F) : Either<Nothing, F>()

    /**
     * Gives the success value; on failure hands the failure value to [onFailure], which throws.
     */
    inline fun unfoldOrThrow(onFailure: (F) -> Nothing): S = when (this) {
        is Success -> value
        is Failure -> onFailure(value)
    }
}
