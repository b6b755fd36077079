// Stand-in for the entity store library's storage environment: only the store-wide read-only switch.
package jetbrains.exodus.env

class EnvironmentConfig {
    /** When true, a flush or commit with changes fails with [ReadonlyTransactionException]. */
    @Volatile
    var envIsReadonly: Boolean = false
}

class Environment {
    val environmentConfig = EnvironmentConfig()
}

/** A write in a read-only transaction or in a read-only store. */
open class ReadonlyTransactionException(message: String? = "Can't write in a read-only transaction") : RuntimeException(message)
