package jetbrains.jetpass.userManagement.persistence.authmodule

import javax.inject.Named

/**
 * Settings of the server's own (login and password) authentication module.
 * [passwordStrengthPolicy] is the reference password score (0..4) new passwords are judged
 * against, null when none is set. It starts from the system property
 * jetpass.auth.passwordStrengthPolicy.
 */
@Named
class CoreAuthModuleHolder {
    var passwordStrengthPolicy: Int? = System.getProperty("jetpass.auth.passwordStrengthPolicy")?.toIntOrNull()
        set(value) {
            require(value == null || value in 0..4) { "Password strength policy must be in 0..4" }
            field = value
        }
}
