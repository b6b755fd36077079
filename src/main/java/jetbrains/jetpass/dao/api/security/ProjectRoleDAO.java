/*
 * Project roles can be read and observed here; this interface declares no methods of its own.
 */
package jetbrains.jetpass.dao.api.security;

import jetbrains.jetpass.api.security.ProjectRole;
import jetbrains.jetpass.dao.api.DAO;
import jetbrains.jetpass.dao.api.ObservableDAO;

public interface ProjectRoleDAO extends DAO<ProjectRole>, ObservableDAO<ProjectRole> {
}
