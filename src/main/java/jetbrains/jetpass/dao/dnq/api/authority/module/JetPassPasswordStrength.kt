/*
 * Turns a zxcvbn strength result into the API password strength. Scores run from 0 to the maximum
 * of 4, and the guess count is reduced to a whole-number entropy capped by a maximum of 10. The
 * optional reference score, taken from the password policy, is mapped onto the same entropy scale
 * so the measured value can be compared with it.
 */
package jetbrains.jetpass.dao.dnq.api.authority.module

import com.nulabinc.zxcvbn.Strength

import jetbrains.jetpass.api.authority.module.PasswordStrength
import jetbrains.jetpass.userManagement.persistence.password.PasswordStrengthSuggester

import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.roundToInt

class JetPassPasswordStrength(private val _referenceScore: Int?, private val strength: Strength) : PasswordStrength {

    fun getReferenceScore(): Int? {
        return _referenceScore;
    }

    override fun getScore(): Int {
        return strength.score
    }

    /**
     * A null reference score counts as 0; any score above 3, including values beyond the maximum
     * score, maps to the top value of 10, so a reference score of 2 gives 6.
     */
    override fun getReferenceEntropy(): Int {
        return when (_referenceScore) {
            0, null -> 0
            1 -> 3
            2 -> 6
            3 -> 8
            else -> 10
        }
    }

    override fun getMaxScore(): Int {
        return 4
    }

    /**
     * For example, 1005 guesses become 1000, which gives an entropy of 3, while 3 guesses become 1
     * after the cap and give 0.
     */
    override fun getEntropy(): Int {
        // Shift the guess count down by 5 before taking its order of magnitude
        var cappedGuesses = strength.guesses - 5
        //The cap at guesses == 1 corresponds to the Entropy == 0 point
        if (cappedGuesses <= 1) {
            cappedGuesses = 1.0
        }
        // Floor already yields a whole number, so roundToInt only changes the type.
        return floor(log10(cappedGuesses)).roundToInt();
    }

    override fun getMaxEntropy(): Int {
        return 10
    }

    /**
     * Returns null when the suggester's message would be the too-short message, so callers see
     * every other message but that one.
     */
    fun getFeedbackMessage(): String? {
        return PasswordStrengthSuggester.getMessageId(strength).takeIf { it != PasswordStrengthSuggester.TOO_SHORT }
    }

}
