package jetbrains.jetpass.api.authority.details

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.profile.EmailContact

/**
 * What an authentication module knows of a user: the user's account in that module.
 */
interface UserDetails : IdItem {
    val user: User

    val email: EmailContact?

    /** The name of the module these details come from. */
    val authModuleName: String?
}
