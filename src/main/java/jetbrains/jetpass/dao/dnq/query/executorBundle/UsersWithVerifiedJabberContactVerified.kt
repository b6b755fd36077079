/*
 * Boolean verified flag of XdJabberContact; UsersWithVerifiedJabber keeps only contacts where it
 * is true.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact

import kotlin.reflect.KMutableProperty1

internal object UsersWithVerifiedJabberContactVerified : KMutableProperty1<XdJabberContact, Boolean> by XdJabberContact::verified
