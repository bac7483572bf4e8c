// Stand-in for the base-services module's row writer of data-model tables; reads the table's system key column.
package kd.epm.epbs.common.database;

public class CUDWrapper {
    private static final String[] SYS_PRIMARY = {"f_sys_primary", "_sys_primary"};

    public static CUDWrapper factory(AbsDataSource ds) {
        return new CUDWrapper();
    }

    /** Name of the table's system primary-key column, or null when the table has none. */
    public String getSysPrimary(AbsDataSource ds, String table) {
        DDLWrapper ddl = DDLWrapper.factory(ds);
        if (!ddl.tableExists(ds, table)) {
            return null;
        }
        java.util.List<String> columns = ddl.getColumnNames(ds, table);
        for (String c : SYS_PRIMARY) {
            if (columns.contains(c)) {
                return c;
            }
        }
        return null;
    }
}
