// Stand-in for the base-services module's builder of a customised form (an entity with its own table): collects
// the fields and, on deploy, creates the table or adds the missing columns in the H2 database.
package kd.epm.epbs.common.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DDLWrapper;
import kd.epm.epbs.common.database.EpbsDataSourceFactory;

public class CustomizedFormBuilder {
    private String formNumber;
    private String formName;
    private String bizAppNum;
    private String tableName;
    private String parentFormId;
    private String bizUnitNum;
    private String formModelType;
    /** Column by field key, with its data type (data-model type names). */
    private final Map<String, String[]> fields = new LinkedHashMap<>();

    /** A builder holding the existing form's table and fields. */
    public static CustomizedFormBuilder loadFormModelMeta(String number) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(number);
        CustomizedFormBuilder b = new CustomizedFormBuilder();
        b.formNumber = number;
        b.tableName = type.getAlias();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!"id".equals(p.getName()) && p.getAlias() != null) {
                b.fields.put(p.getName(), new String[]{p.getAlias(), dataType(p.getPropertyType())});
            }
        }
        return b;
    }

    private static String dataType(Class<?> c) {
        return c == Long.class || c == Integer.class ? "long" : c == java.math.BigDecimal.class ? "decimal"
                : c == java.util.Date.class ? "datetime" : c == Boolean.class ? "boolean" : "varchar";
    }

    public void setFormNumber(String formNumber) { this.formNumber = formNumber; }

    public void setFormName(String formName) { this.formName = formName; }

    public void setBizAppNum(String bizAppNum) { this.bizAppNum = bizAppNum; }

    public void setTableName(String tableName) { this.tableName = tableName; }

    public void setParentFormId(String parentFormId) { this.parentFormId = parentFormId; }

    public void setBizUnitNum(String bizUnitNum) { this.bizUnitNum = bizUnitNum; }

    public void setFormModelType(String formModelType) { this.formModelType = formModelType; }

    /** Starts a new form without fields. */
    public void createNewMetadata() {
        fields.clear();
    }

    /** Adds a field of the kind to the header (entityKey null); a key already there is kept as it is. */
    public void addEntityField(Class<? extends Field> kind, String entityKey, String key, String name, String column,
                               Map<String, Object> props) {
        String type = kind == BigIntField.class || kind == BasedataField.class ? "long" : kind == DecimalField.class ? "decimal"
                : kind == DateTimeField.class ? "datetime" : kind == CheckBoxField.class ? "boolean" : "varchar";
        fields.putIfAbsent(key, new String[]{column, type});
    }

    /** Creates the form's table (id column fid) or adds the columns it lacks. */
    public void deployMetadata() {
        AbsDataSource ds = EpbsDataSourceFactory.getDataSource(EPDMConstant.getDBRoute().getRouteKey(), true);
        DDLWrapper ddl = DDLWrapper.factory(ds);
        List<String> existing = ddl.tableExists(ds, tableName) ? ddl.getColumnNames(ds, tableName) : null;
        List<Map<String, Object>> columns = new ArrayList<>();
        if (existing == null) {
            columns.add(column("fid", "long"));
            columns.get(0).put("isprimary", true);
        }
        for (String[] f : fields.values()) {
            if (existing == null || !existing.contains(f[0].toLowerCase())) {
                columns.add(column(f[0], f[1]));
            }
        }
        if (existing == null) {
            ddl.createTable(ds, tableName, columns);
        } else if (!columns.isEmpty()) {
            ddl.addColumns(ds, tableName, columns);
        }
    }

    private static Map<String, Object> column(String name, String type) {
        Map<String, Object> m = new HashMap<>(4);
        m.put("field", name);
        m.put("datatype", type);
        return m;
    }
}
