package jetbrains.jetpass.dao.api.authority;

import java.util.List;

import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.api.authority.details.UserDetails;
import jetbrains.jetpass.api.authority.module.AuthModule;
import jetbrains.jetpass.api.authority.module.Credentials;
import jetbrains.jetpass.api.authority.module.PasswordStrength;
import jetbrains.jetpass.dao.api.MutableDAO;
import jetbrains.jetpass.dao.api.NamedDAO;
import jetbrains.jetpass.dao.api.ObservableDAO;
import jetbrains.jetpass.sequence.Sequence;

public interface AuthModuleDAO extends MutableDAO<AuthModule>, NamedDAO<AuthModule>, ObservableDAO<AuthModule> {
    void addAutoJoinGroup(AuthModule module, UserGroup userGroup);

    void removeAutoJoinGroup(AuthModule authProvider, UserGroup userGroup);

    Sequence<AuthModule> getByType(String typeName);

    AuthModule getByUrl(String url);

    /** The details the module finds for the user name and password, or null. */
    UserDetails resolve(AuthModule module, String username, String password);

    User login(String username, String password);

    User login(String username, String password, String clientServiceId);

    UserDetails login(Credentials credentials);

    /** How strong the password is, knowing the user and names the user goes by. */
    PasswordStrength estimatePassword(String plainPassword, User user, List<String> usernames);
}
