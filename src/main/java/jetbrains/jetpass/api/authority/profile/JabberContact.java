/*
 * A Jabber address of a user, with its verification flag from Contact.
 */
package jetbrains.jetpass.api.authority.profile;

public interface JabberContact extends Contact {
    String getJabber();
}
