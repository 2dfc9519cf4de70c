/*
 * Stand-in for the host platform (not the platform itself): runs SQL as given, with its
 * parameters, through JDBC on one real data base that every route reaches. By default that is an
 * embedded in-memory H2 data base in PostgreSQL mode; the system property mds.jdbc.url (or the
 * environment variable MDS_JDBC_URL) points it at another JDBC URL. The schema of the main code
 * (schema.sql) is created when the data base is first opened.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;

public class DB {
    private static final String DEFAULT_URL = "jdbc:h2:mem:mds;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";
    private static Connection connection;

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            String url = System.getProperty("mds.jdbc.url", System.getenv().getOrDefault("MDS_JDBC_URL", DEFAULT_URL));
            Connection c = DriverManager.getConnection(url);
            try (InputStream in = DB.class.getResourceAsStream("/schema.sql"); Statement st = c.createStatement()) {
                String schema = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
                for (String sql : schema.split(";")) {
                    if (!sql.isBlank()) {
                        st.execute(sql);
                    }
                }
            } catch (IOException e) {
                throw new SQLException(e);
            }
            connection = c;
        }
        return connection;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /** 字段名为 SQL 列标签的小写，类型随 JDBC 列类型 */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            Field[] fields = new Field[md.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(), typeOf(md.getColumnType(i + 1)), true);
            }
            DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
            while (rs.next()) {
                Object[] values = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    values[i] = fields[i].getDataType() == DateType.DateType ? rs.getTimestamp(i + 1) : rs.getObject(i + 1);
                }
                builder.append(values);
            }
            return builder.build();
        });
    }

    private static DateType typeOf(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DateType.LongType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DateType.BigDecimalType;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DateType.DateType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DateType.BooleanType;
            default:
                return DateType.StringType;
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    /** 执行增删改语句，返回影响行数 */
    public static int execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            ps.setObject(i + 1, p instanceof Date ? new Timestamp(((Date) p).getTime()) : p);
        }
        return ps;
    }
}
