/*
 * Function mapping a VCSUserName to its name string.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.api.authority.VCSUserName

private val newNameOf: (VCSUserName) -> String = { it.name }
