/*
 * Reads the role names assigned to one employee number (nip) from the role table through the
 * shared Hikari pool. Each call borrows a connection and collects every nama_role in result order,
 * so duplicate rows give duplicate names.
 */
package kk.kertaskerja;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UserRoleRepository {
    private final static org.jboss.logging.Logger logger = org.jboss.logging.Logger.getLogger(UserRoleRepository.class);
    private final HikariDataSource hikariDataSource;

    public UserRoleRepository(HikariDataSource hikariDataSource) {
        this.hikariDataSource = hikariDataSource;
    }

    /**
     * Never returns null. With no rows the list is empty, and after a SQL error it holds only the
     * roles read before the failure.
     */
    public List<String> findRolesByUsername(String username) {
        logger.debugf("Find role by username: %s", username);
        List<String> roles = new ArrayList<>();
        String sql = "SELECT nama_role FROM role WHERE nip = ?";

        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, username);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    roles.add(rs.getString("nama_role"));
                }
            }
        } catch (SQLException e) {
            logger.error("Database Error: "+username,e);
        }
        return roles;
    }

    private Connection getConnection() throws SQLException {
        return hikariDataSource.getConnection();
    }
}
