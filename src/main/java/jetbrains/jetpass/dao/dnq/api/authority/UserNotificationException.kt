/*
 * Defines a data-access exception for contact verification cases, normally built through the
 * companion factories. Each factory pairs a fixed code constant with a readable message naming the
 * login and contact. It also passes the same values as named parameters to the base exception.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.dao.api.DataAccessException

class UserNotificationException(code: String, message: String, vararg params: Pair<String, Any>) :
        DataAccessException(code, message, params = params.map { Pair(it.first, it.second.toString()) }.toMap()) {

    companion object {

        /**
         * Each constant is passed as the exception code and tells which factory produced the
         * exception.
         */
        const val UNKNOWN_PROFILE_EMAIL = "notification-profile-email-unknown"
        const val EMAIL_VERIFIED_ALREADY = "notification-email-verified-already"
        const val UNKNOWN_PROFILE_JABBER = "notification-profile-jabber-unknown"
        const val JABBER_VERIFIED_ALREADY = "notification-jabber-verified-already"
        const val CONTACTS_ARE_MISSING = "notification-contacts-are-missing"
        const val UNKNOWN_UNVERIFIED_EMAIL = "notification-profile-unverifiedEmail-enknown"

        /**
         * A null email appears as the placeholder in both the message and the email parameter, so
         * the two always match.
         */
        fun unknownProfileEmail(login: String, email: String?): UserNotificationException {
            return UserNotificationException(UNKNOWN_PROFILE_EMAIL,
                    "The email in the user $login profile is not equal to the provided one: [${orPlaceholder(email)}]. Email verification is skipped",
                    "email" to orPlaceholder(email), "login" to login)
        }

        /**
         * Same shape as unknownProfileEmail, but for the email awaiting verification; a null email
         * again becomes the placeholder.
         */
        fun unknownUnverifiedEmail(login: String, email: String?): UserNotificationException {
            return UserNotificationException(UNKNOWN_UNVERIFIED_EMAIL,
                    "The email with pending verification in the user $login profile is not equal to the provided one: " +
                            "[${orPlaceholder(email)}]. Pending email verification is skipped.",
                    "email" to orPlaceholder(email), "login" to login)
        }

        /**
         * The email is non-null here, so it is used as given with no placeholder.
         */
        fun alreadyVerifiedEmail(login: String, email: String): UserNotificationException {
            return UserNotificationException(EMAIL_VERIFIED_ALREADY,
                    "The profile email [${email}] of user $login is already verified. Email verification is skipped",
                    "email" to email, "login" to login)
        }

        /**
         * A null jabber contact is replaced by the placeholder in both the message and the jabber
         * parameter.
         */
        fun unknownProfileJabber(login: String, jabber: String?): UserNotificationException {
            return UserNotificationException(UNKNOWN_PROFILE_JABBER,
                    "The jabber contact in the user $login profile is not equal to the provided one: [${orPlaceholder(jabber)}]. Jabber verification is skipped",
                    "jabber" to orPlaceholder(jabber), "login" to login)
        }

        fun alreadyVerifiedJabber(login: String, jabber: String): UserNotificationException {
            return UserNotificationException(JABBER_VERIFIED_ALREADY,
                    "The profile jabber contact [${jabber}] of user $login is already verified. Jabber verification is skipped", "jabber" to jabber, "login" to login)
        }

        /**
         * Only the login is recorded as a parameter, since there is no contact value to report.
         */
        fun contactsMissing(login: String): UserNotificationException {
            return UserNotificationException(CONTACTS_ARE_MISSING,
                    "Contact verification request for user $login contains no contact information. Verification is skipped.", "login" to login)
        }

        /**
         * Substitutes the literal word empty for null; an empty string passes through unchanged.
         */
        private fun orPlaceholder(value: String?) = value ?: "empty"
    }
}
