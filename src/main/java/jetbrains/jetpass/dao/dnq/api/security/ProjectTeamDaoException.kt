/*
 * Data-access error that carries named parameters as strings, with a factory for failed
 * project-team merges.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.dao.api.DataAccessException

class ProjectTeamDaoException(code: String, message: String, vararg params: Pair<String, Any?>) : DataAccessException(code, message) {

    init {
        // Null values become the text "null"; for example, "otherName" to null gives the entry
        // otherName → "null".
        parameters = params.toMap().mapValues { it.value?.toString() ?: "null" }
    }

    companion object {
        val UNABLE_TO_MERGE = "projectTeams-unable-to-merge"
        fun unableToMerge(thisName: String, otherName: String) = ProjectTeamDaoException(
            UNABLE_TO_MERGE,
            "Unable to merge [$otherName] into [$thisName]",
            "thisName" to thisName,
            "otherName" to otherName
        )
    }
}
