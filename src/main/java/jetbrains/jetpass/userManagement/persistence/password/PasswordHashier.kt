package jetbrains.jetpass.userManagement.persistence.password

import com.nulabinc.zxcvbn.Strength
import com.nulabinc.zxcvbn.Zxcvbn
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

/**
 * Password hashing with a random salt (PBKDF2 with HMAC-SHA256) and strength measurement.
 */
object PasswordHashier {
    private const val ITERATIONS = 10000
    private const val KEY_BITS = 256
    private val random = SecureRandom()
    private val zxcvbn = Zxcvbn()

    /** A new random salt, Base64-encoded. */
    fun newSalt(): String = ByteArray(16).also { random.nextBytes(it) }.let { Base64.getEncoder().encodeToString(it) }

    /** The Base64-encoded hash of [plain] with [salt]. */
    fun hash(plain: String, salt: String): String {
        val spec = PBEKeySpec(plain.toCharArray(), Base64.getDecoder().decode(salt), ITERATIONS, KEY_BITS)
        try {
            val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            return Base64.getEncoder().encodeToString(key)
        } finally {
            spec.clearPassword()
        }
    }

    /** Whether [plain] hashes with [salt] to [hash]; compared in constant time. */
    fun matches(plain: String, salt: String, hash: String): Boolean =
            MessageDigest.isEqual(hash(plain, salt).toByteArray(), hash.toByteArray())

    /**
     * Measures how hard [plain] is to guess. The user's own login, name and e-mail and the given
     * [usernames] count as known words, so a password built from them scores low.
     */
    fun measure(plain: String, user: XdBaseUser?, usernames: List<String>): Strength {
        val inputs = usernames + listOfNotNull(user?.login, user?.name, user?.email)
        return zxcvbn.measure(plain, inputs.filter { it.isNotBlank() })
    }
}
