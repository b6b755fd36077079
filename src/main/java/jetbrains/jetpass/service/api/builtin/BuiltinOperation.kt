package jetbrains.jetpass.service.api.builtin

/**
 * Names of the operations a security check guards, as shown in refusal messages.
 */
object BuiltinOperation {
    const val CREATE = "CREATE"
    const val READ = "READ"
    const val UPDATE = "UPDATE"
    const val DELETE = "DELETE"
}
