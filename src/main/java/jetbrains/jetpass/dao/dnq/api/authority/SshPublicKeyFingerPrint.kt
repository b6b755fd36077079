/*
 * Keeps a property reference to an XdSshPublicKey's fingerprint.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdSshPublicKey

private val sshPublicKeyFingerPrint = XdSshPublicKey::fingerPrint
