package jetbrains.jetpass.api.authority.module;

/**
 * How hard a password is to guess: a score on a scale up to the maximum score, and its entropy
 * in bits next to the entropy a good password should have.
 */
public interface PasswordStrength {
    int getScore();

    int getMaxScore();

    int getEntropy();

    int getMaxEntropy();

    int getReferenceEntropy();
}
