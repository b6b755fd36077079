package jetbrains.jetpass.api

/**
 * The API versions a client can request, oldest first; versions compare by that order.
 */
enum class APIVersion {
    /** The first API: project teams are also listed among user groups. */
    INITIAL,

    /** Project teams are separate from user groups. */
    NEW_TEAMS;

    companion object {
        @JvmField
        val LATEST: APIVersion = values().last()
    }
}
