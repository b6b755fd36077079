package jetbrains.jetpass.ssh

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Base64

/**
 * The text of an SSH public key cannot be read.
 */
class PublicKeyParseException(message: String, cause: Throwable? = null) : Exception(message, cause)

/**
 * An SSH public key in the OpenSSH one-line form `<type> <base64 key> [comment]`.
 */
class OpenSshPublicKey private constructor(val type: String, private val blob: ByteArray, val comment: String?) {

    /** The key without its comment: `<type> <base64 key>`. */
    val key: String get() = "$type " + Base64.getEncoder().encodeToString(blob)

    /** The whole line, comment included. */
    val openSshKey: String get() = if (comment == null) key else "$key $comment"

    /** The SHA-256 fingerprint as `ssh-keygen -l` prints it: `SHA256:<base64 without padding>`. */
    val fingerPrint: String
        get() = "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(blob))

    companion object {
        /**
         * Reads a key line; throws [PublicKeyParseException] when it is not an OpenSSH public key
         * or the key data does not match its type.
         */
        fun parse(text: String): OpenSshPublicKey {
            val parts = text.trim().split(Regex("\\s+"), limit = 3)
            if (parts.size < 2 || parts[0].isEmpty()) {
                throw PublicKeyParseException("Public key must be in the OpenSSH format: <type> <base64 key> [comment]")
            }
            val (type, data) = parts
            val blob = try {
                Base64.getDecoder().decode(data)
            } catch (e: IllegalArgumentException) {
                throw PublicKeyParseException("Key data of the public key is not valid base64", e)
            }
            // The key data starts with its type as a length-prefixed string
            val buffer = ByteBuffer.wrap(blob)
            val length = if (buffer.remaining() >= 4) buffer.int else -1
            if (length !in 1..buffer.remaining()) {
                throw PublicKeyParseException("Key data of the public key is malformed")
            }
            val blobType = ByteArray(length).also { buffer.get(it) }.toString(Charsets.US_ASCII)
            if (blobType != type) {
                throw PublicKeyParseException("Public key of type [$type] holds key data of type [$blobType]")
            }
            return OpenSshPublicKey(type, blob, parts.getOrNull(2)?.trim()?.ifEmpty { null })
        }
    }
}
