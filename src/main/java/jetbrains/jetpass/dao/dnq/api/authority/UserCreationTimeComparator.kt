/*
 * Orders users by ascending creation time, null first; non-User elements fail the cast.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.api.authority.User

internal class UserCreationTimeComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues((a as User).creationTime, (b as User).creationTime)
}
