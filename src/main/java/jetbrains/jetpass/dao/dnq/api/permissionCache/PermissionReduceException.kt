/*
 * Builds validation exceptions for changes that would take away permissions the acting user would
 * need to undo the change. Each companion factory takes the lost permissions and the entity being
 * changed, and picks a fixed error code. It then writes a readable message from the entity and a
 * rendering of those permissions. The constructor turns the same permissions into the error
 * parameters it passes to HubConstraintValidationException. Two private helpers render the
 * permissions: one lists only their keys, the other also gives each one's scope.
 */
package jetbrains.jetpass.dao.dnq.api.permissionCache

import jetbrains.jetpass.userManagement.persistence.HubConstraintValidationException
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole

/**
 * lostPermissions is not kept as a property. It is used only to compute errorParameters for the
 * superclass, so the detail survives only as the "permissions" parameter and in the message text.
 */
class PermissionReduceException(code: String, message: String, lostPermissions: PermissionReduceDetector.Permissions)
    : HubConstraintValidationException(
    code,
    message,
    errorParameters = toErrorParameters(lostPermissions)) {

    companion object {

        /**
         * Uses permissionToProject, so each lost permission is reported with its scope, e.g.
         * "permission X in global project; permission Y in 2 project(s)".
         */
        fun cantRemovePermissionFromRole(lostPermissions: PermissionReduceDetector.Permissions, role: XdRole): PermissionReduceException {
            return PermissionReduceException(
                    "reduce-permission-remove-permission-from-role",
                    "You are trying to remove permission(s) ${permissions(lostPermissions)} from role ${role.key}. " +
                            "You will not be able to add them back because you will not have " +
                            permissionToProject(lostPermissions) +
                            " where the role is granted to you or some other users",
                    lostPermissions)
        }

        /**
         * Lists only the permission keys without scope, because the message already names the one
         * project where the role was granted.
         */
        fun cantDeleteProjectRole(lostPermissions: PermissionReduceDetector.Permissions, removedProjectRole: XdProjectRole): PermissionReduceException {
            return PermissionReduceException(
                    "reduce-permission-revoke-project-role",
                    "You are trying to revoke role ${removedProjectRole.role} in project ${removedProjectRole.project}. " +
                            "You will not be able to grant it back because you will not have permissions ${permissions(lostPermissions)} in the project",
                    lostPermissions)
        }

        /**
         * Same shape as cantRemoveSubGroupFromGroup; only the error code and the wording of what
         * is removed differ.
         */
        fun cantRemoveUserFromGroup(lostPermissions: PermissionReduceDetector.Permissions, group: XdBaseUserGroup): PermissionReduceException {
            return PermissionReduceException(
                    "reduce-permission-remove-user-from-group",
                    "You are trying to remove user(s) from group ${group.name}. " +
                            "You will not be able to add them back because you will not have " +
                            permissionToProject(lostPermissions) +
                            " that the group has",
                    lostPermissions)
        }

        fun cantRemoveSubGroupFromGroup(lostPermissions: PermissionReduceDetector.Permissions, group: XdBaseUserGroup): PermissionReduceException {
            return PermissionReduceException(
                    "reduce-permission-remove-subgroup-from-group",
                    "You are trying to remove sub-group(s) from group ${group.name}. " +
                            "You will not be able to add them back because you will not have " +
                            permissionToProject(lostPermissions) +
                            " that the group has",
                    lostPermissions)
        }

        /**
         * Like cantRemoveGroupFromTeam, this names the team's project and lists the lost
         * permission keys without scope.
         */
        fun cantRemoveUserFromTeam(lostPermissions: PermissionReduceDetector.Permissions, team: XdProjectTeam): PermissionReduceException {
            return PermissionReduceException(
                    "reduce-permission-remove-user-from-team",
                    "You are trying to remove user(s) from team of project ${team.project.name}. " +
                            "You will not be able to add them back because you will not have permissions ${permissions(lostPermissions)} in the project that the group has",
                    lostPermissions)
        }

        fun cantRemoveGroupFromTeam(lostPermissions: PermissionReduceDetector.Permissions, team: XdProjectTeam): PermissionReduceException {
            return PermissionReduceException(
                    "reduce-permission-remove-group-from-team",
                    "You are trying to remove group(s) from team of project ${team.project.name}. " +
                            "You will not be able to add them back because you will not have permissions ${permissions(lostPermissions)} in the project that the group has",
                    lostPermissions)
        }

        /**
         * Joins each map key's own key property with the default ", " separator. An empty map
         * gives an empty string, which leaves a blank spot in the message.
         */
        private fun permissions(lostPermissions: PermissionReduceDetector.Permissions): String = lostPermissions.map.keys.joinToString { it.key }

        /**
         * Writes one segment per map entry into the StringBuilder through joinTo, with "; "
         * between segments. Global scope renders as "global project", and Projects scope renders
         * as a count of its projects. For example, key "read-issue" with three projects gives
         * "permission read-issue in 3 project(s)".
         */
        private fun permissionToProject(lostPermissions: PermissionReduceDetector.Permissions): String = StringBuilder().apply {
            lostPermissions.map.asSequence().joinTo(this, "; ") {
                "permission ${it.key.key} in ${when (it.value) {
                    is PermissionReduceDetector.PermissionScope.Global -> "global project"
                    is PermissionReduceDetector.PermissionScope.Projects -> "${(it.value as PermissionReduceDetector.PermissionScope.Projects).projects.size} project(s)"
                }}"
            }
        }.toString()

        /**
         * Uses each key's name rather than its key, so this parameter may differ from the text
         * shown in the message. All permissions go into the single "permissions" entry, separated
         * by commas.
         */
        private fun toErrorParameters(lostPermissions: PermissionReduceDetector.Permissions): Map<String, String> {
            return mapOf("permissions" to lostPermissions.map.keys.joinToString { it.name })
        }
    }
}
