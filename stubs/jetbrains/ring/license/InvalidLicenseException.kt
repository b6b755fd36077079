// Stand-in for the licence library: the exception it throws when a licence is refused.
package jetbrains.ring.license

class InvalidLicenseException(message: String) : Exception(message)
