/*
 * Describes a refused attempt to extend permissions as a pair: an Operation that says what was
 * attempted and a Constraint that says why it was refused. Companion factories build either part
 * from plain strings. The constructor combines both parts into the superclass error code and
 * developer message, so any operation can pair with any constraint. For example,
 * addGroupUser("Admins") with noPrincipal() gives code "extend_permission_group_user_no_principal"
 * and message "Cannot add user to the group [Admins] because you are not authenticated".
 */
package jetbrains.jetpass.dao.dnq.api.permissionCache

import jetbrains.jetpass.userManagement.persistence.HubConstraintValidationException

@Suppress("unused")
class RestrictedOperationException(operation: Operation, constraint: Constraint) : HubConstraintValidationException(
        code = "extend_permission_${operation.code}_${constraint.code}",
        developerMessage = "${operation.developerMessage} because ${constraint.developerMessage}"
) {
    /**
     * code becomes the middle part of the error code, and developerMessage starts the sentence.
     */
    class Operation(
            val code: String,
            val developerMessage: String)

    /**
     * code becomes the last part of the error code, and developerMessage follows "because".
     */
    class Constraint(
            val code: String,
            val developerMessage: String)

    companion object {
        /**
         * Arguments go into the text unchanged inside square brackets, with no escaping or checks.
         */
        fun addPermission(role: String, permission: String) =
                Operation(
                        code = "role_permission",
                        developerMessage = "Cannot add permission [$permission] to the role [$role]")

        fun createProjectRole(project: String, role: String) =
                Operation(
                        code = "project_role",
                        developerMessage = "Cannot grant role [$role] in the project [$project]")

        fun addGroupUser(group: String) =
                Operation(
                        code = "group_user",
                        developerMessage = "Cannot add user to the group [$group]")

        fun addGroupSubgroup(parentGroup: String) =
                Operation(
                        code = "group_subgroup",
                        developerMessage = "Cannot nest group under the group [$parentGroup]")

        fun addTeamUser(team: String) =
                Operation(
                        code = "team_user",
                        developerMessage = "Cannot add user to the team [$team]")

        fun addTeamGroup(team: String) =
                Operation(
                        code = "team_group",
                        developerMessage = "Cannot add a group to the team [$team]")

        fun changePassword(login: String) =
                Operation(
                        code = "change_password",
                        developerMessage = "Cannot change password for user [$login]"
                )

        /**
         * The code strings of these constraints are part of the emitted error code, so changing
         * "less_permission_then_group" and its siblings changes that code.
         */
        fun lessPermissionsThenGroup(group: String) =
                Constraint(
                        code = "less_permission_then_group",
                        developerMessage = "you have less permissions than the group [$group]")

        fun lessPermissionsThenTeam(team: String) =
                Constraint(
                        code = "less_permission_then_team",
                        developerMessage = "you have less permissions than the team [$team]")

        fun lessPermissionsThenUser(user: String) =
                Constraint(
                        code = "less_permission_then_user",
                        developerMessage = "you have less permissions than the user [$user]")

        fun noPermissionInProject(permission: String, project: String) =
                Constraint(
                        code = "no_project_permission",
                        developerMessage = "you have no permission [$permission] in project [$project]")

        /**
         * These two constraints take no arguments, so their messages name no entity.
         */
        fun noPrincipal() =
                Constraint(
                        code = "no_principal",
                        developerMessage = "you are not authenticated")

        fun untrustedService() =
                Constraint(
                        code = "untrusted_service",
                        developerMessage = "principal service is not trusted")
    }
}
