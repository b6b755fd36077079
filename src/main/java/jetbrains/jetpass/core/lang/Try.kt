package jetbrains.jetpass.core.lang

/**
 * The outcome of an operation that either produced a value or failed with an error. Both sides
 * are covariant, so a failure of one value type can be returned as a failure of another.
 */
sealed class Try<out T, out E> {
    class Success<out T>(val value: T) : Try<T, Nothing>()
    class Failure<out E>(val error: E) : Try<Nothing, E>()

    companion object {
        fun <T> success(value: T): Try<T, Nothing> = Success(value)
        fun <E> fail(error: E): Try<Nothing, E> = Failure(error)
    }
}
