// Stand-in for the licence library's validation entry point. The real library cannot be had here,
// so this one refuses every licence: it makes no key and accepts none.
package jetbrains.ring.license

object LicenseValidator {
    /**
     * Validates the licence [key] issued to [name]. Always refused: throws [InvalidLicenseException].
     */
    fun validate(name: String?, key: String?): Nothing {
        if (key.isNullOrBlank()) {
            throw InvalidLicenseException("No license key is set")
        }
        throw InvalidLicenseException("The license key for ${name ?: "<no name>"} is not valid")
    }
}
