package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdSshPublicKey
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query

/**
 * Returns an [XdQuery] with all the [XdBaseUser]s
 * that contain particular [XdSshPublicKey.fingerPrint] inside their keys.
 */
val sshKeyFingerprintUsers: (String) -> XdQuery<XdBaseUser> = { fingerprint: String ->
    XdSshPublicKey.all().query(XdSshPublicKey::fingerPrint eq fingerprint).mapDistinct(XdSshPublicKey::user)
}
