// Stand-in for the host platform's type: SQL on an in-memory H2 database, made at first use from the schema
// scripts schema/platform.sql (the platform's tables, in stubs/) and schema/cas.sql (this module's, when it has any).
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Scanner;

public class DB {
    private static Connection connection;

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet resultSet = statement.executeQuery()) {
            return handler.handle(resultSet);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new id, unique in the stand-in. */
    public static long genGlobalLongId() {
        return stubs.host.Store.newId();
    }

    /** Runs the statement once for each row of parameters. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = execute(route, sql, paramsList.get(i));
        }
        return counts;
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    /** Empties the database: its tables are made again. */
    public static synchronized void reset() {
        try (Statement statement = connection().createStatement()) {
            statement.execute("DROP ALL OBJECTS");
            for (String script : new String[]{"/schema/platform.sql", "/schema/cas.sql"}) {
                try (InputStream in = DB.class.getResourceAsStream(script)) {
                    if (in != null) {
                        statement.execute(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
                    }
                }
            }
        } catch (SQLException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:host;DB_CLOSE_DELAY=-1");
            reset();
        }
        return connection;
    }
}
