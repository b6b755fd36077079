/*
 * An email address of a user, with its verification flag from Contact.
 */
package jetbrains.jetpass.api.authority.profile;

public interface EmailContact extends Contact {
    String getEmail();
}
