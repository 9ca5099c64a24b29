package kk.kertaskerja;

import java.util.List;
import java.util.stream.Stream;

import org.keycloak.component.ComponentModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.ModelException;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RoleModel;
import org.keycloak.models.utils.RoleUtils;
import org.keycloak.storage.adapter.AbstractUserAdapterFederatedStorage;

/**
 * Read-only user; id and username are fixed at construction.
 */
public class UserAdapter extends AbstractUserAdapterFederatedStorage {
    private final String username;
    private final String id;
    private final UserRoleRepository userRoleRepository;

    public UserAdapter(KeycloakSession session, RealmModel realm, ComponentModel model, String username, String id, UserRoleRepository userRoleRepository) {
        super(session, realm, model);
        this.id = id;
        this.username = username;
        this.userRoleRepository = userRoleRepository;
    }

    @Override
    public String getId() { return id; }
    @Override
    public String getUsername() { return username; }
    /**
     * The username is the nip used as the lookup key, so renaming is refused.
     */
    @Override
    public void setUsername(String username) { throw new ModelException("Read-only user"); }

    /**
     * Overrride method assign role diatas token
     * Kembalikan role-role secara dinamis dari database.
     */
    @Override
    public Stream<RoleModel> getRoleMappingsStream() {
        // Roles are queried from the role table on every call and added to the default and granted
        // mappings. A name not yet in the realm is created there as a realm role.
        List<String> roleNames = userRoleRepository.findRolesByUsername(getUsername());
        return Stream.concat(super.getRoleMappingsStream(), roleNames.stream().map(rn -> realm.getRole(rn) != null ? realm.getRole(rn) : realm.addRole(rn)));
    }
    /**
     * Override method assign hasRole di dalam token
     */
    @Override
    public boolean hasRole(RoleModel role) {
        // Matches the role itself or a composite that holds it, and each call runs the role query again.
        return RoleUtils.hasRole(getRoleMappingsStream(), role);
    }
}
