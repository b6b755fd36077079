/*
 * Resources can be changed, looked up by name and observed; getByKey returns a sequence, so one
 * key may match several resources.
 */
package jetbrains.jetpass.dao.api.security;

import jetbrains.jetpass.api.security.Resource;
import jetbrains.jetpass.dao.api.MutableDAO;
import jetbrains.jetpass.dao.api.NamedDAO;
import jetbrains.jetpass.dao.api.ObservableDAO;
import jetbrains.jetpass.sequence.Sequence;

public interface ResourceDAO extends MutableDAO<Resource>, NamedDAO<Resource>, ObservableDAO<Resource> {
    Sequence<Resource> getByKey(String key);
}
