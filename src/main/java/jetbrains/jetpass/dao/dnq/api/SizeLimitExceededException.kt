/*
 * Data-access exception carrying a code and parameters. For example, the factory given maxSize
 * 1024 yields code "input-size-limit-exceeded" with parameter maxSize "1024".
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.dao.api.DataAccessException

class SizeLimitExceededException(code: String, message: String, parameters: Map<String, String>?) : DataAccessException(message) {
    init {
        this.code = code
        this.parameters = parameters
    }

    companion object {
        fun inputSizeLimitExceeded(maxSize: Long) = SizeLimitExceededException(
                "input-size-limit-exceeded",
                "Input size exceeded limit of $maxSize bytes",
                mapOf("maxSize" to "$maxSize")
        )
    }
}
