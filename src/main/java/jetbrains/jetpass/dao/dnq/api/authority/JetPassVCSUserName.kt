/*
 * Plain VCSUserName value that returns the name it was constructed with.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.api.authority.VCSUserName

class JetPassVCSUserName(private val name: String) : VCSUserName {
    override fun getName(): String = name
}
