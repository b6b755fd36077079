package jetbrains.jetpass.rest.dto

/**
 * An error reply of a REST server, in the OAuth 2 error form.
 */
@Suppress("PropertyName")
class ErrorJSON {
    var error: String? = null

    var error_description: String? = null

    var error_developer_message: String? = null
}
