package jetbrains.jetpass.api.authority.auth

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.Service

/**
 * Services a user let a client access on their behalf.
 */
interface ApprovedScope : IdItem

/**
 * A token a client uses to get new access tokens for a user.
 */
interface RefreshToken : IdItem

/**
 * A named token a user makes to call the given services without logging in.
 */
interface PermanentToken : IdItem {
    val name: String

    val scope: Iterable<Service>?
}
