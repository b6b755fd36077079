/*
 * Defines the keys of the server's own permissions as compile-time constants, each the prefix plus
 * an object and an operation in hyphenated words, and maps every key to a display name. The map
 * lists the keys again by hand, so a key declared here but left out of that list gets no entry and
 * no display name.
 */
package jetbrains.jetpass.service.api.builtin

/**
 * Keys of the server's own permissions.
 */
object BuiltinPermission {
    /**
     * Kept private, so callers see only whole keys; the display name builder strips it again
     * before splitting the rest on hyphens.
     */
    private const val PREFIX = "jetbrains.jetpass."

    /**
     * These keys say auth-module, so their display names come out as Create Auth Module, Read Auth
     * Module and so on.
     */
    const val createAuthProviderPermissionKey = PREFIX + "auth-module-create"
    const val readAuthProviderPermissionKey = PREFIX + "auth-module-read"
    const val updateAuthProviderPermissionKey = PREFIX + "auth-module-update"
    const val deleteAuthProviderPermissionKey = PREFIX + "auth-module-delete"

    const val createGroupPermissionKey = PREFIX + "group-create"
    const val readGroupPermissionKey = PREFIX + "group-read"
    const val updateGroupPermissionKey = PREFIX + "group-update"
    const val deleteGroupPermissionKey = PREFIX + "group-delete"

    const val createProjectPermissionKey = PREFIX + "project-create"
    const val readProjectPermissionKey = PREFIX + "project-read"
    const val updateProjectPermissionKey = PREFIX + "project-update"
    const val deleteProjectPermissionKey = PREFIX + "project-delete"

    /**
     * Project roles have only create and delete keys; there is no read or update key for them.
     */
    const val createProjectRolePermissionKey = PREFIX + "project-role-create"
    const val deleteProjectRolePermissionKey = PREFIX + "project-role-delete"

    const val createRolePermissionKey = PREFIX + "role-create"
    const val readRolePermissionKey = PREFIX + "role-read"
    const val updateRolePermissionKey = PREFIX + "role-update"
    const val deleteRolePermissionKey = PREFIX + "role-delete"

    const val createServicePermissionKey = PREFIX + "service-create"
    const val readServicePermissionKey = PREFIX + "service-read"
    const val updateServicePermissionKey = PREFIX + "service-update"
    const val deleteServicePermissionKey = PREFIX + "service-delete"

    const val createUserPermissionKey = PREFIX + "user-create"
    const val readUserPermissionKey = PREFIX + "user-read"
    const val updateUserPermissionKey = PREFIX + "user-update"
    const val deleteUserPermissionKey = PREFIX + "user-delete"
    /**
     * Here the operation is not the last word; the name builder finds it wherever it stands and
     * moves it first, so user-read-self gives Read User Self.
     */
    const val readUserSelfPermissionKey = PREFIX + "user-read-self"
    const val updateUserSelfPermissionKey = PREFIX + "user-update-self"

    /**
     * The builder counts write as an operation, so this gives Write Low Level; any new key needs
     * one of create, read, update, delete or write among its words, or building the map throws and
     * the object fails to initialize.
     */
    const val lowLevelJetPassAdminPermissionKey = PREFIX + "low-level-write"
    const val readLowLevelJetPassAdminPermissionKey = PREFIX + "low-level-read"

    /**
     * Every key above with a readable name, e.g. "Update User Self" for `...user-update-self`;
     * the start creates one permission per entry.
     */
    val all: Map<String, String> = listOf(
            createAuthProviderPermissionKey, readAuthProviderPermissionKey, updateAuthProviderPermissionKey, deleteAuthProviderPermissionKey,
            createGroupPermissionKey, readGroupPermissionKey, updateGroupPermissionKey, deleteGroupPermissionKey,
            createProjectPermissionKey, readProjectPermissionKey, updateProjectPermissionKey, deleteProjectPermissionKey,
            createProjectRolePermissionKey, deleteProjectRolePermissionKey,
            createRolePermissionKey, readRolePermissionKey, updateRolePermissionKey, deleteRolePermissionKey,
            createServicePermissionKey, readServicePermissionKey, updateServicePermissionKey, deleteServicePermissionKey,
            createUserPermissionKey, readUserPermissionKey, updateUserPermissionKey, deleteUserPermissionKey,
            readUserSelfPermissionKey, updateUserSelfPermissionKey,
            lowLevelJetPassAdminPermissionKey, readLowLevelJetPassAdminPermissionKey
    ).associateWith { key ->
        val words = key.removePrefix(PREFIX).split('-')
        // The operation comes first in the name: "auth-module-create" gives "Create Auth Module".
        val operation = words.first { it in setOf("create", "read", "update", "delete", "write") }
        (listOf(operation) + (words - operation)).joinToString(" ") { w -> w.replaceFirstChar { it.uppercaseChar() } }
    }
}
