/*
 * Each test gets its own in-memory H2 database, seeded with one employee row holding a bcrypt hash
 * and two role rows for that NIP. The Keycloak session, realm and federated storage are Mockito
 * mocks, so the tests can check which attributes the provider writes and which realm roles it
 * looks up or creates. The factory must be initialised before create hands out a provider, and
 * tearDown closes the pool after each test.
 */
package kk.kertaskerja;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import at.favre.lib.crypto.bcrypt.BCrypt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.Config;
import org.keycloak.component.ComponentModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.ModelException;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RoleModel;
import org.keycloak.models.UserCredentialModel;
import org.keycloak.models.UserModel;
import org.keycloak.storage.federated.UserFederatedStorageProvider;

/**
 * Runs the provider as Keycloak joins it: the factory is started with settings, then creates the
 * provider, on an H2 database loaded from schema.sql.
 */
class KertaskerjaUserStorageProviderTest {
    private static final String NIP = "198001012000011001";
    /**
     * The Keycloak id joins the prefix, the component id set in setUp and the NIP with colons.
     */
    private static final String ID = "f:component-1:" + NIP;

    private final KertaskerjaUserStorageProviderFactory factory = new KertaskerjaUserStorageProviderFactory();
    private final KeycloakSession session = mock(KeycloakSession.class);
    private final RealmModel realm = mock(RealmModel.class);
    private final UserFederatedStorageProvider federatedStorage = mock(UserFederatedStorageProvider.class);
    private final RoleModel defaultRole = role("default-roles-kk");
    private KertaskerjaUserStorageProvider provider;

    @BeforeEach
    void setUp() throws Exception {
        // nanoTime gives each test a separate database, and DB_CLOSE_DELAY=-1 keeps it alive after
        // the seeding connection closes, so the pool later sees the same rows.
        String url = "jdbc:h2:mem:kk" + System.nanoTime() + ";DB_CLOSE_DELAY=-1";
        try (Connection conn = DriverManager.getConnection(url, "sa", "")) {
            conn.createStatement().execute(Files.readString(Path.of("schema.sql")));
            // Cost 4 is the lowest bcrypt allows, which keeps setup fast.
            String hash = BCrypt.withDefaults().hashToString(4, "rahasia".toCharArray());
            // The values are positional, so they must follow the column order of pegawai in
            // schema.sql.
            PreparedStatement pegawai = conn.prepareStatement("INSERT INTO pegawai VALUES (?, 'Budi Santoso', 'OPD-7', 'PNS', ?)");
            pegawai.setString(1, NIP);
            pegawai.setString(2, hash);
            pegawai.executeUpdate();
            // One role already exists in the realm and one does not, so the role test can cover
            // both lookup and creation.
            PreparedStatement role = conn.prepareStatement("INSERT INTO role VALUES (?, 'admin'), (?, 'pegawai')");
            role.setString(1, NIP);
            role.setString(2, NIP);
            role.executeUpdate();
        }
        Config.Scope config = mock(Config.Scope.class);
        when(config.get("jdbcUrl")).thenReturn(url);
        when(config.get("username")).thenReturn("sa");
        when(config.get("password")).thenReturn("");
        // The stub must use the same default argument the factory passes, or Mockito returns null
        // and no driver is set.
        when(config.get("driverClassName", "org.postgresql.Driver")).thenReturn("org.h2.Driver");
        factory.init(config);
        // The provider writes user attributes through this federated storage, which the attribute
        // test verifies.
        when(session.getProvider(UserFederatedStorageProvider.class)).thenReturn(federatedStorage);
        when(realm.getDefaultRole()).thenReturn(defaultRole);
        ComponentModel model = new ComponentModel();
        model.setId("component-1");
        provider = factory.create(session, model);
    }

    @AfterEach
    void tearDown() {
        factory.close();
    }

    @Test
    void poolTakesSettingsAndClosesWithFactory() {
        assertEquals("kertaskerja", factory.getId());
        UserModel user = provider.getUserByUsername(realm, NIP);
        assertNotNull(user);

        // Closing the pool mid-test leaves the user obtained above still in hand, so its later
        // reads hit the closed pool.
        factory.close();
        // A closed pool fails every query, which each reader answers like an empty result.
        assertNull(provider.getUserByUsername(realm, NIP));
        assertFalse(provider.isValid(realm, user, UserCredentialModel.password("rahasia")));
        assertEquals(0, user.getRoleMappingsStream().count());
    }

    @Test
    void loginChecksBcryptHashOfPasswordOnly() {
        UserModel user = provider.getUserByUsername(realm, NIP);
        assertTrue(provider.isValid(realm, user, UserCredentialModel.password("rahasia")));
        assertFalse(provider.isValid(realm, user, UserCredentialModel.password("salah")));
        // A credential of another type fails even with the right secret.
        assertFalse(provider.isValid(realm, user, new UserCredentialModel(null, "otp", "rahasia")));

        // This user has no row in the table, so no hash can match.
        UserModel unknown = mock(UserModel.class);
        when(unknown.getUsername()).thenReturn("0000");
        assertFalse(provider.isValid(realm, unknown, UserCredentialModel.password("rahasia")));
    }

    @Test
    void userByNipCarriesNamesAndAttributes() {
        assertNotNull(provider.getUserByUsername(realm, NIP));
        verify(federatedStorage).setSingleAttribute(realm, ID, "FIRST_NAME", "Budi Santoso");
        // Both name attributes receive the full name from the single name column.
        verify(federatedStorage).setSingleAttribute(realm, ID, "LAST_NAME", "Budi Santoso");
        verify(federatedStorage).setSingleAttribute(realm, ID, "nip", NIP);
        verify(federatedStorage).setSingleAttribute(realm, ID, "kode_opd", "OPD-7");
        verify(federatedStorage).setSingleAttribute(realm, ID, "status_pegawai", "PNS");
        verify(federatedStorage).setSingleAttribute(realm, ID, "ENABLED", "true");

        assertNull(provider.getUserByUsername(realm, "0000"));
        // Email lookup finds nothing, even for a user who exists.
        assertNull(provider.getUserByEmail(realm, "budi@example.org"));
    }

    @Test
    void userByKeycloakIdIsTheSameUser() {
        // The NIP sits after the component id inside the Keycloak id, so the lookup resolves to
        // the seeded row.
        UserModel user = provider.getUserById(realm, ID);
        assertEquals(ID, user.getId());
        assertEquals(NIP, user.getUsername());
    }

    @Test
    void rolesComeFromRoleTableBesideDefaultAndGrantedRoles() {
        RoleModel admin = role("admin");
        RoleModel created = role("pegawai");
        RoleModel offline = role("offline_access");
        RoleModel granted = role("manager");
        when(realm.getRole("admin")).thenReturn(admin);
        when(realm.addRole("pegawai")).thenReturn(created);
        // thenAnswer builds a fresh stream on each call, since a stream can be consumed only once
        // and the provider may read it more than once.
        when(defaultRole.getCompositesStream()).thenAnswer(i -> Stream.of(offline));
        when(federatedStorage.getRoleMappingsStream(realm, ID)).thenAnswer(i -> Stream.of(granted));
        UserModel user = provider.getUserByUsername(realm, NIP);

        // Expected roles are the default role's composites, the federated grants and the two table
        // roles, one found in the realm and one added to it.
        assertEquals(Set.of(offline, granted, admin, created), user.getRoleMappingsStream().collect(Collectors.toSet()));
        // A role already in the realm is reused rather than added again.
        verify(realm, never()).addRole("admin");
        assertTrue(user.hasRole(admin));
        assertTrue(user.hasRole(granted));
        // A client role that shares a granted realm role's name is not granted.
        assertFalse(user.hasRole(role("admin")));
    }

    @Test
    void usernameIsReadOnly() {
        UserModel user = provider.getUserByUsername(realm, NIP);
        // The username is the NIP that ties the user to its row, so changing it is refused.
        assertThrows(ModelException.class, () -> user.setUsername("1999"));
    }

    /**
     * Mocked roles carry only a name and compare by identity, so two roles with the same name are
     * still different roles.
     */
    private static RoleModel role(String name) {
        RoleModel role = mock(RoleModel.class);
        when(role.getName()).thenReturn(name);
        return role;
    }
}
