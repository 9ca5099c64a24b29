/*
 * Plugs an employee table into Keycloak as a read-only user store. It looks users up by the nip
 * column of pegawai and checks passwords against the stored BCrypt hash. getUserById strips the
 * storage id back to the nip and reuses getUserByUsername. Each lookup builds a UserAdapter with a
 * UserRoleRepository on the same Hikari pool, so roles are read from the database. SQL errors are
 * logged and turn into "no user" or "invalid password".
 */
package kk.kertaskerja;

import at.favre.lib.crypto.bcrypt.BCrypt;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.keycloak.component.ComponentModel;
import org.keycloak.credential.CredentialInput;
import org.keycloak.credential.CredentialInputValidator;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserCredentialModel;
import org.keycloak.models.UserModel;
import org.keycloak.storage.StorageId;
import org.keycloak.storage.UserStorageProvider;
import org.keycloak.storage.user.UserLookupProvider;

public class KertaskerjaUserStorageProvider implements UserStorageProvider, UserLookupProvider, CredentialInputValidator {
    private final static org.jboss.logging.Logger logger = org.jboss.logging.Logger.getLogger(KertaskerjaUserStorageProviderFactory.class);
    private final KeycloakSession session;
    private final ComponentModel componentModel;
    private final HikariDataSource hikariDataSource;

    public KertaskerjaUserStorageProvider(KeycloakSession session, ComponentModel componentModel, HikariDataSource hikariDataSource) {
        this.session = session;
        this.componentModel = componentModel;
        this.hikariDataSource = hikariDataSource;
    }

    @Override
    public UserModel getUserByUsername(RealmModel realmModel, String username) {
        try (Connection conn = getConnection()) {
            PreparedStatement stmt = conn.prepareStatement("SELECT * FROM pegawai WHERE nip = ?");
            stmt.setString(1, username);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                // The id joins the component id with the nip, which lets getUserById recover the
                // nip through StorageId.externalId.
                String keycloakId = StorageId.keycloakId(componentModel, username);
                UserRoleRepository userRoleRepository = new UserRoleRepository(hikariDataSource);
                // buat adapter. Sesuaikan field nya
                UserAdapter user = new UserAdapter(session, realmModel, componentModel, username, keycloakId, userRoleRepository);
                // The full employee name is copied into both the first and last name.
                user.setFirstName(rs.getString("nama_pegawai"));
                user.setLastName(rs.getString("nama_pegawai"));
                user.setSingleAttribute("nip",rs.getString("nip"));
                user.setSingleAttribute("kode_opd",rs.getString("kode_opd"));
                user.setSingleAttribute("status_pegawai",rs.getString("status_pegawai"));
                // The user is enabled whatever the row holds; status_pegawai is only exposed as an
                // attribute.
                user.setEnabled(true);
                return user;
            }
        } catch (SQLException e) {
            logger.error("Database Error: "+username,e);
        }
        // Null means this provider knows no such user, whether no row matched or the query failed.
        return null;
    }

    @Override
    public boolean isValid(RealmModel realm, UserModel user, CredentialInput input) {
        // Only password input given as a UserCredentialModel is checked; anything else is rejected
        // before any database access.
        if (!supportsCredentialType(input.getType()) || !(input instanceof UserCredentialModel)) {
            return false;
        }
        String rawPassword = ((UserCredentialModel) input).getValue();
        try (Connection conn = getConnection()) {
            PreparedStatement stmt = conn.prepareStatement("SELECT password_hash FROM pegawai WHERE nip = ?");
            stmt.setString(1,user.getUsername());
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                String hashedPassword = rs.getString("password_hash");
                // cek pakai BCrypt
                BCrypt.Result result = BCrypt.verifyer().verify(rawPassword.toCharArray(), hashedPassword);
                return result.verified;
            }
        } catch (SQLException e) {
            logger.error("Database Error: ",e);
        }
        // False when the nip has no row or the query failed.
        return false;
    }

    @Override
    public boolean supportsCredentialType(String credentialType) {
        return "password".equals(credentialType);
    }

    @Override
    public boolean isConfiguredFor(RealmModel realm, UserModel user, String credentialType) {
        // Reports a password as configured for every user, without checking that a hash is stored.
        return supportsCredentialType(credentialType);
    }

    @Override
    public void close() {
    }

    @Override
    public UserModel getUserById(RealmModel realmModel, String id) {
        // For example "f:<component id>:12345" yields "12345", which is then looked up as a nip.
        String username = StorageId.externalId(id);
        return getUserByUsername(realmModel, username);
    }

    @Override
    public UserModel getUserByEmail(RealmModel realmModel, String email) {
        return null;
    }

    /**
     * Each call borrows a pooled connection, and the callers' try-with-resources returns it to the
     * pool.
     */
    private Connection getConnection() throws SQLException {
        return hikariDataSource.getConnection();
    }
}
