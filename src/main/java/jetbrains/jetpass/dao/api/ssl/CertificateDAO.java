/*
 * Certificates through the generic DAO, with no members of their own.
 */
package jetbrains.jetpass.dao.api.ssl;

import jetbrains.jetpass.api.ssl.Certificate;
import jetbrains.jetpass.dao.api.DAO;

public interface CertificateDAO extends DAO<Certificate> {
}
