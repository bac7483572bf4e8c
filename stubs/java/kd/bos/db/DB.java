// Stand-in for the platform's database access. One in-memory H2 database (MODE=MySQL, lower-case names) serves
// every route. On first use it creates the tables of every metadata/<entity>.txt on the classpath.
// Tests start clean with DB.reset(): it drops everything, creates those tables again and clears the thread cache.
// Inside TX.required()/requiresNew() the work runs on the transaction's connection.
package kd.bos.db;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.h2.jdbcx.JdbcConnectionPool;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;

public class DB {
    private static JdbcConnectionPool pool;

    public static synchronized Connection connect() throws SQLException {
        if (pool == null) {
            pool = JdbcConnectionPool.create("jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1;MODE=MySQL;DATABASE_TO_LOWER=TRUE", "sa", "");
            pool.setMaxConnections(64);
            createTables();
        }
        return pool.getConnection();
    }

    public static synchronized void reset() {
        execute(DBRoute.basedata, "DROP ALL OBJECTS");
        createTables();
        ThreadCache.clear();
    }

    private static void createTables() {
        for (String name : EntityMetadataCache.entityNames()) {
            ORM.createTables(EntityMetadataCache.getDataEntityType(name));
        }
    }

    @FunctionalInterface
    private interface Work<T> {
        T run(Connection c) throws Exception;
    }

    private static <T> T run(String sql, Work<T> work) {
        Connection tx = TX.current();
        try {
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection c = connect()) {
                return work.run(c);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
            if (v instanceof Boolean) {
                v = (Boolean) v ? "1" : "0";
            } else if (v instanceof Date && !(v instanceof java.sql.Timestamp)) {
                v = new java.sql.Timestamp(((Date) v).getTime());
            }
            ps.setObject(i + 1, v);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /**
     * This stub never uses algoKey, while the platform passes it to its data-set engine.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, DB::toDataSet);
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(sql, c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                ps.execute();
                return true;
            }
        });
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return run(sql, c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(sql, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    /** Every route reaches the one H2 database. */
    public static DBType getDBType(DBRoute route) {
        return DBType.H2;
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return run(table, c -> {
            try (ResultSet rs = c.getMetaData().getTables(null, null, table.toLowerCase(), null)) {
                return rs.next();
            }
        });
    }

    /** Reads a result set into an in-memory data set; column names in lower case. */
    public static DataSet toDataSet(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        Field[] fields = new Field[md.getColumnCount()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(), dataType(md.getColumnType(i + 1)));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] r = new Object[fields.length];
            for (int i = 0; i < r.length; i++) {
                Object v = rs.getObject(i + 1);
                r[i] = v instanceof Clob ? ((Clob) v).getSubString(1, (int) ((Clob) v).length()) : v;
            }
            rows.add(r);
        }
        return new DataSet(new RowMeta(fields), rows);
    }

    private static DataType dataType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT: return DataType.LongType;
            case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: return DataType.IntegerType;
            case Types.DECIMAL: case Types.NUMERIC: case Types.DOUBLE: case Types.FLOAT: case Types.REAL: return DataType.BigDecimalType;
            case Types.BOOLEAN: return DataType.BooleanType;
            case Types.DATE: case Types.TIMESTAMP: case Types.TIME: return DataType.TimestampType;
            default: return DataType.StringType;
        }
    }
}
