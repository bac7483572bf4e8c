// Stand-in for the base-services module's DDL executor: reads and changes table structure in the H2 database.
// Column definitions are maps with the data-model field keys: field, datatype, datalen, required, isprimary.
package kd.epm.epbs.common.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.db.DB;
import kd.epm.epbs.common.util.D;

public class DDLWrapper {

    public static DDLWrapper factory(AbsDataSource ds) {
        return new DDLWrapper();
    }

    public boolean tableExists(AbsDataSource ds, String table) {
        return DB.exitsTable(ds.getDBRoute(), table);
    }

    /** Column names of the table, lower case, in table order. */
    public List<String> getColumnNames(AbsDataSource ds, String table) {
        return DB.query(ds.getDBRoute(), "SELECT column_name FROM information_schema.columns WHERE table_schema = SCHEMA() "
                + "AND table_name = ? ORDER BY ordinal_position", new Object[]{table.toLowerCase(Locale.ENGLISH)}, rs -> {
                    List<String> names = new ArrayList<>();
                    while (rs.next()) {
                        names.add(rs.getString(1).toLowerCase(Locale.ENGLISH));
                    }
                    return names;
                });
    }

    /** Creates the table; the fields flagged isprimary make its primary key. */
    public void createTable(AbsDataSource ds, String table, List<Map<String, Object>> fields) {
        StringJoiner cols = new StringJoiner(", ");
        StringJoiner pk = new StringJoiner(", ");
        for (Map<String, Object> f : fields) {
            cols.add(column(f));
            if (D.x(f.get("isprimary"))) {
                pk.add(D.s(f.get("field")));
            }
        }
        if (pk.length() > 0) {
            cols.add("PRIMARY KEY (" + pk + ")");
        }
        DB.execute(ds.getDBRoute(), "CREATE TABLE " + table + " (" + cols + ")");
    }

    public void addColumns(AbsDataSource ds, String table, List<Map<String, Object>> fields) {
        for (Map<String, Object> f : fields) {
            DB.execute(ds.getDBRoute(), "ALTER TABLE " + table + " ADD COLUMN " + column(f));
        }
    }

    public void dropColumns(AbsDataSource ds, String table, Collection<String> columns) {
        for (String c : columns) {
            DB.execute(ds.getDBRoute(), "ALTER TABLE " + table + " DROP COLUMN " + c);
        }
    }

    public void dropTable(AbsDataSource ds, String table) {
        DB.execute(ds.getDBRoute(), "DROP TABLE IF EXISTS " + table);
    }

    private static String column(Map<String, Object> f) {
        String name = D.s(f.get("field"));
        ModelUtils.validityField(name);
        String type = D.s(f.get("datatype"));
        int len = f.get("datalen") == null ? 0 : D.i(f.get("datalen"));
        String sql;
        switch (type == null ? "varchar" : type.toLowerCase(Locale.ENGLISH)) {
            case "integer":
            case "int":
                sql = "INT";
                break;
            case "long":
            case "bigint":
                sql = "BIGINT";
                break;
            case "decimal":
            case "bigdecimal":
                sql = "DECIMAL(" + (len > 0 ? Math.max(len, 10) : 38) + ",10)";
                break;
            case "boolean":
                sql = "CHAR(1)";
                break;
            case "datetime":
            case "date":
                sql = "TIMESTAMP";
                break;
            case "text":
                sql = "CLOB";
                break;
            default:
                sql = "VARCHAR(" + (len > 0 ? len : 255) + ")";
        }
        return name + " " + sql + (D.x(f.get("required")) || D.x(f.get("isprimary")) ? " NOT NULL" : "");
    }
}
