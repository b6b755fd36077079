package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.api.authority.UserGroup

/**
 * The team as a user group, for clients of the API before teams existed.
 */
fun JetPassProjectTeam.toTeamGroup(): UserGroup = JetPassTeamAsGroup(xd, container)
