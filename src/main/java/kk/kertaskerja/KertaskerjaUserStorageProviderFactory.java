package kk.kertaskerja;

import com.zaxxer.hikari.HikariDataSource;

import org.keycloak.Config;
import org.keycloak.component.ComponentModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.storage.UserStorageProviderFactory;

/**
 * Registers the provider under the id kertaskerja. It owns the one connection pool, set up from
 * the SPI settings (--spi-storage--kertaskerja--jdbc-url and so on), that every provider shares.
 */
public class KertaskerjaUserStorageProviderFactory implements UserStorageProviderFactory<KertaskerjaUserStorageProvider> {
    public static final String PROVIDER_ID = "kertaskerja";
    private HikariDataSource hikariDataSource;

    @Override
    public void init(Config.Scope config) {
        hikariDataSource = new HikariDataSource();
        hikariDataSource.setJdbcUrl(config.get("jdbcUrl"));
        hikariDataSource.setUsername(config.get("username"));
        hikariDataSource.setPassword(config.get("password"));
        // Keycloak registers no driver with DriverManager, so the pool loads it by name.
        hikariDataSource.setDriverClassName(config.get("driverClassName", "org.postgresql.Driver"));
    }

    @Override
    public KertaskerjaUserStorageProvider create(KeycloakSession session, ComponentModel model) {
        return new KertaskerjaUserStorageProvider(session, model, hikariDataSource);
    }

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public void close() {
        hikariDataSource.close();
    }
}
