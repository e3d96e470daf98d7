// Stand-in for the host platform's database: one in-memory H2 database per process, shared by every route.
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.exception.KDBizException;

public final class Store {
    private Store() {
    }

    /**
     * H2 keeps this named in-memory database until the JVM exits because DB_CLOSE_DELAY is -1, so
     * every row is lost when the process ends, whereas the platform's database persists across
     * runs.
     */
    public static final String URL = "jdbc:h2:mem:aca;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE,KEY,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND,USER";
    private static Connection conn;
    private static final AtomicLong SEQ = new AtomicLong(100000000L);

    /** The next id of the one increasing sequence. */
    public static long nextId() {
        return SEQ.incrementAndGet();
    }

    /** Keeps the sequence above an id given from outside. */
    public static void seenId(Object id) {
        if (id instanceof Number) {
            long v = ((Number) id).longValue();
            SEQ.accumulateAndGet(v, Math::max);
        }
    }

    public static synchronized Connection conn() {
        if (conn == null) {
            try {
                Connection c = DriverManager.getConnection(URL, "sa", "");
                // With auto-commit on one shared connection, each statement commits as soon as it
                // runs, so nothing written here can be rolled back as a unit the way a transaction
                // on the platform's database can.
                c.setAutoCommit(true);
                createSchema(c);
                conn = c;
            } catch (SQLException e) {
                throw new KDBizException("Cannot open the database: " + e.getMessage());
            }
        }
        return conn;
    }

    /** Creates every table of the entity metadata (idempotent). */
    public static void createSchema() {
        conn();
    }

    private static void createSchema(Connection c) throws SQLException {
        Map<String, Map<String, String>> tables = new LinkedHashMap<>();
        for (Meta.Def d : Meta.allDefs()) {
            Map<String, String> cols = tables.computeIfAbsent(d.table, k -> new LinkedHashMap<>());
            cols.putIfAbsent(d.pkCol(), "BIGINT NOT NULL PRIMARY KEY");
            if (d.level > 0) {
                cols.putIfAbsent(d.parentCol(), "BIGINT DEFAULT 0");
                cols.putIfAbsent("fseq", "INT DEFAULT 0");
            }
            for (Meta.Field f : d.fields.values()) {
                if (f.isMref()) {
                    Map<String, String> m = tables.computeIfAbsent(f.mrefTable(), k -> new LinkedHashMap<>());
                    m.put("fpkid", "BIGINT NOT NULL PRIMARY KEY");
                    m.put("fid", "BIGINT DEFAULT 0");
                    m.put("fbasedataid", "BIGINT DEFAULT 0");
                } else {
                    cols.putIfAbsent(f.column, sqlType(f.type));
                }
            }
        }
        try (Statement st = c.createStatement()) {
            for (Map.Entry<String, Map<String, String>> t : tables.entrySet()) {
                StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(t.getKey()).append(" (");
                boolean first = true;
                for (Map.Entry<String, String> col : t.getValue().entrySet()) {
                    sb.append(first ? "" : ", ").append(col.getKey()).append(' ').append(col.getValue());
                    first = false;
                }
                st.execute(sb.append(')').toString());
            }
        }
    }

    static String sqlType(String type) {
        switch (type) {
        case "long": case "ref": return "BIGINT DEFAULT 0";
        case "dec": return "DECIMAL(38,10) DEFAULT 0";
        case "int": return "INT DEFAULT 0";
        case "bool": return "BOOLEAN DEFAULT FALSE";
        case "date": return "TIMESTAMP";
        default: return "VARCHAR DEFAULT ''";
        }
    }

    /** Runs one update statement with parameters; returns the count. */
    public static synchronized int update(String sql, List<?> params) {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    public static synchronized int[] batch(String sql, List<Object[]> rows) {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            for (Object[] r : rows) {
                bind(ps, java.util.Arrays.asList(r));
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    /** Result of a query: column labels (as given by the database), JDBC types and rows of Java values. */
    public static final class Result {
        public final List<String> labels = new ArrayList<>();
        public final List<Integer> types = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();
    }

    public static synchronized Result query(String sql, List<?> params) {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                Result r = new Result();
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                for (int i = 1; i <= n; i++) {
                    r.labels.add(md.getColumnLabel(i));
                    r.types.add(md.getColumnType(i));
                }
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++)
                        row[i] = javaValue(rs.getObject(i + 1));
                    r.rows.add(row);
                }
                return r;
            }
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    static Object javaValue(Object v) throws SQLException {
        if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date)
            return new Date(((Date) v).getTime());
        if (v instanceof Clob)
            return ((Clob) v).getSubString(1, (int) ((Clob) v).length());
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        if (v instanceof Short || v instanceof Byte)
            return ((Number) v).intValue();
        return v;
    }

    /** Java type of a JDBC column type. */
    public static Class<?> javaType(int sqlType) {
        switch (sqlType) {
        case Types.BIGINT: return Long.class;
        case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: return Integer.class;
        case Types.DECIMAL: case Types.NUMERIC: return BigDecimal.class;
        case Types.DOUBLE: case Types.FLOAT: case Types.REAL: return Double.class;
        case Types.BOOLEAN: case Types.BIT: return Boolean.class;
        case Types.DATE: case Types.TIMESTAMP: case Types.TIME: case Types.TIMESTAMP_WITH_TIMEZONE: return Date.class;
        default: return String.class;
        }
    }

    public static void bind(PreparedStatement ps, List<?> params) throws SQLException {
        if (params == null)
            return;
        for (int i = 0; i < params.size(); i++) {
            Object v = params.get(i);
            if (v instanceof kd.bos.db.SqlParameter)
                v = ((kd.bos.db.SqlParameter) v).getValue();
            else if (v instanceof kd.bos.dataentity.SqlParameter)
                v = ((kd.bos.dataentity.SqlParameter) v).getValue();
            if (v instanceof Date && !(v instanceof java.sql.Timestamp))
                v = new java.sql.Timestamp(((Date) v).getTime());
            else if (v instanceof Character)
                v = v.toString();
            else if (v instanceof Enum)
                v = ((Enum<?>) v).name();
            ps.setObject(i + 1, v);
        }
    }

    static KDBizException fail(String sql, SQLException e) {
        return new KDBizException("SQL failed: " + e.getMessage() + " [" + sql + "]");
    }
}
