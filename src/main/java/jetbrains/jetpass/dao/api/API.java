/*
 * Gathers one data access object per kind of item behind a single interface. Callers take the
 * getter for the kind they need and then read or change items through the object it returns. The
 * interface holds only getters and asks for no order of calls.
 */
package jetbrains.jetpass.dao.api;

import jetbrains.jetpass.dao.api.authority.AuthModuleDAO;
import jetbrains.jetpass.dao.api.authority.ProjectTeamDAO;
import jetbrains.jetpass.dao.api.authority.UserDAO;
import jetbrains.jetpass.dao.api.authority.UserDetailsDAO;
import jetbrains.jetpass.dao.api.authority.UserGroupDAO;
import jetbrains.jetpass.dao.api.dashboard.DashboardDAO;
import jetbrains.jetpass.dao.api.event.EventDAO;
import jetbrains.jetpass.dao.api.metrics.MetricsDAO;
import jetbrains.jetpass.dao.api.security.PermissionDAO;
import jetbrains.jetpass.dao.api.security.ProjectDAO;
import jetbrains.jetpass.dao.api.security.ProjectRoleDAO;
import jetbrains.jetpass.dao.api.security.ResourceDAO;
import jetbrains.jetpass.dao.api.security.RoleDAO;
import jetbrains.jetpass.dao.api.settings.SettingsDAO;
import jetbrains.jetpass.dao.api.ssl.CertificateDAO;
import jetbrains.jetpass.dao.api.ssl.KeyStoreDAO;
import jetbrains.jetpass.dao.api.widget.WidgetDAO;

/**
 * The server's data: one DAO per kind of item.
 */
public interface API {
    EventDAO getEventDAO();

    /**
     * Services get reading, writing, lookup by name and change listeners, plus a permission query.
     */
    ServiceDAO getServiceDAO();

    ResourceDAO getResourceDAO();

    ProjectRoleDAO getProjectRoleDAO();

    PermissionDAO getPermissionDAO();

    RoleDAO getRoleDAO();

    /**
     * Besides item access, users get invitations, merges, tokens, SSH keys, agreement consent and
     * personal data.
     */
    UserDAO getUserDAO();

    ProjectDAO getProjectDAO();

    /** Groups, and for clients of the initial API also project teams seen as groups. */
    UserGroupDAO getUserGroupDAO();

    UserDetailsDAO getUserDetailsDAO();

    AuthModuleDAO getAuthModuleDAO();

    SettingsDAO getSettingsDAO();

    KeyStoreDAO getKeyStoreDAO();

    CertificateDAO getCertificateDAO();

    MetricsDAO getMetricsDAO();

    ProjectTeamDAO getProjectTeamDAO();

    WidgetDAO getWidgetDAO();

    DashboardDAO getDashboardDAO();
}
