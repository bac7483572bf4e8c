/*
 * Checks one field row at a time for a custom report data model and returns the first localized
 * error message, or null when the row passes. Rows can be a DynamicObject or a Map, and both are
 * read through getColVal. The validator keeps state across calls: it records new field names with
 * their 1-based rows, the descriptions of rows that passed, and a running field count. One
 * instance must therefore see every row of a model in order to catch duplicates and enforce the
 * 200-field limit. An optional map of existing field names to row numbers lets new rows be checked
 * against fields already saved.
 */
package kd.epm.epdm.business.datamodel.valid;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.database.ModelUtils;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;

/**
 * Description: 自定义报表字段校验
 *
 */
public class DataModelFieldValidator {

    /**
     * Upper bound on existing plus newly validated fields; rowCount is compared against it after
     * being incremented.
     */
    private final static int MAX_ROW_COUNT = 200;

    /**
     * Starts at the size of the existing field map, or 0, and rises by one for each row that
     * reaches the count check.
     */
    private int rowCount;

    /**
     * Holds descriptions of rows that passed every check, so a rejected row does not block a later
     * row with the same description.
     */
    private Set<String> contentSet = new HashSet<>(16);

    /**
     * Maps each new field name to its 1-based row for duplicate messages; the name is stored as
     * soon as it passes the duplicate check, before the description and remark checks run.
     */
    private Map<String, Integer> newFieldIndexMap = new HashMap<>(16);

    /**
     * Maps existing field names to the row numbers quoted in messages; getOldFieldMap replaces
     * null with an empty map.
     */
    private Map<String, Integer> oldFieldMap = null;

    public DataModelFieldValidator(boolean entry) {

        this.entry = entry;
    }

    /**
     * Seeds rowCount with the number of existing fields, so the 200 limit covers both saved and
     * new fields.
     */
    public DataModelFieldValidator(Map<String, Integer> oldFieldMap, boolean entry) {

        this.entry = entry;
        this.oldFieldMap = oldFieldMap;
        if (oldFieldMap != null) {
            rowCount = oldFieldMap.size();
        }
    }

    // 字段校验错误提示是否显示分录第行
    private boolean entry = false;

    /**
     * 新增字段校验
     *
     * @param rowData 字段行数据
     * @param rowIndex 字段行数
     * @return 错误消息
     */
    public String validate(Object rowData, int rowIndex) {
        // 字段数据类型
        Object dataType = getColVal(EpdmDmPresetEnum.datatype.s(), rowData);
        // A missing data type stops validation before any other check, because getColVal returns
        // null for an absent key.
        if (dataType == null) {
            return ResManager.loadKDString("%1$s数据类型为空或不正确。", "DataModelFieldValidator_1",
                    "epm-epml-business", getPreString(rowIndex));
        }
        int dataLen;
        try {
            // Any exception from D.i is reported as a bad length format instead of propagating.
            dataLen = D.i(getColVal(EpdmDmPresetEnum.datalen.s(), rowData));
        } catch (Exception e) {
            return ResManager.loadKDString("%1$s长度格式不正确。", "DataModelFieldValidator_16",
                    "epm-epml-business", getPreString(rowIndex));
        }
        // A zero length is rejected only for the string type; other types accept zero and only the
        // [0,4000] range applies.
        if (Objects.equals(BizModelErDataTypeEnum.STRING.getDbFieldDateTypeNumber(), D.s(dataType))
                && dataLen == 0) {
            return ResManager.loadKDString("%1$s数据类型为“varchar”时，长度不能为空。", "DataModelFieldValidator_2",
                    "epm-epml-business", getPreString(rowIndex));
        }
        // 长度范围校验 [0,4000]
        if (dataLen > 4000 || dataLen < 0) {
            return ResManager.loadKDString("%1$s长度超出数据范围[0,4000]。", "DataModelFieldValidator_3",
                    "epm-epml-business", getPreString(rowIndex));
        }
        // 字段名称校验 字段名称非空 特殊字符 长度：直接复用ModelUtils工具类中的字段名称校验（只有字段名称必须要校验）
        String field = getColVal(EpdmDmPresetEnum.field.s(), rowData);
        // Name validity is delegated to validityField, which skips the check for disabled
        // DynamicObject rows.
        Optional<String> errMsg = validityField(field, rowData);
        if (errMsg.isPresent()) {
            return String.format("%1$s%2$s", getPreString(rowIndex), errMsg.get());
        }
        // 是否预留字段
        if (!validatePreCol(field)) {
            return ResManager.loadKDString("%1$s%2$s为系统预留字段。", "DataModelFieldValidator_6",
                    "epm-epml-business", getPreString(rowIndex), field);
        }
        // 模型内字段名称是否有重复字段
        Integer repRow = newFieldIndexMap.get(field);
        // The first occurrence wins: if rowIndex 2 and rowIndex 5 share a name, the second row
        // gets a message citing row 3, since rowIndex + 1 is stored.
        if (repRow == null) {
            newFieldIndexMap.put(field, rowIndex + 1);
        } else {
            return ResManager.loadKDString("%1$s与第%2$s行字段名相同%3$s。", "DataModelFieldValidator_7",
                    "epm-epml-business", getPreString(rowIndex), repRow, field);
        }
        // 与已有字段是否存在重复字段 （字段名称）
        Integer repOldRow = getOldFieldMap().get(field);
        // Conflicts with existing fields are reported without the entry prefix and cite the row
        // stored in the old field map.
        if (repOldRow != null) {
            return ResManager.loadKDString("与分录第%1$s行字段名相同%2$s。", "DataModelFieldValidator_8",
                    "epm-epml-business", repOldRow, field);
        }
        // 字段描述校验 非空
        String content = getColVal(EpdmDmPresetEnum.content.s(), rowData);
        // A description of only whitespace fails, but the untrimmed value is the one later
        // compared and stored.
        if (content == null || content.trim().isEmpty()) {
            return ResManager.loadKDString("%1$s字段描述不能为空。", "DataModelFieldValidator_9",
                    "epm-epml-business", getPreString(rowIndex));
        }
        // 字段描述校验 规则：中文、英文、数字、下划线、横线
        if (!DataModelPresetHelper.checkContentCode(content)) {
            return ResManager.loadKDString("%1$s字段描述仅支持：中文、英文、数字、下划线、横线。", "DataModelFieldValidator_10",
                    "epm-epml-business", getPreString(rowIndex));
        }
        // 字段描述校验 长度
        if (content.length() > 50) {
            return ResManager.loadKDString("%1$s字段描述长度不能超过50。", "DataModelFieldValidator_11",
                    "epm-epml-business", getPreString(rowIndex));
        }
        // 重复字段描述
        if (contentSet.contains(content)) {
            return ResManager.loadKDString("%1$s字段描述不能重复：%2$s。", "DataModelFieldValidator_12",
                    "epm-epml-business", getPreString(rowIndex), content);
        }
        // 备注字段校验 长度
        String remark = getColVal("remark", rowData);
        if (remark != null && remark.length() > 50) {
            return ResManager.loadKDString("%1$s备注长度不能超过50。", "DataModelFieldValidator_13",
                    "epm-epml-business", getPreString(rowIndex));
        }
        // 字段总数校验
        if (++rowCount > MAX_ROW_COUNT) {
            return ResManager.loadKDString("总字段数已超过200的数量限制。", "DataModelFieldValidator_15",
                    "epm-epml-business");
        }

        // The description is recorded only after every check has passed.
        contentSet.add(content);

        return null;
    }

    private String getPreString(int rowIndex) {
        // The prefix is empty unless entry mode is on; rowIndex is 0-based, so it is shown as
        // rowIndex + 1.
        return entry ? ResManager.loadKDString("“字段”分录第%1$s行：", "DataModelFieldValidator_14",
                "epm-epml-business", rowIndex + 1) : "";
    }

    /**
     * 获取已有字段
     */
    public Map<String, Integer> getOldFieldMap() {
        if (oldFieldMap == null) {
            oldFieldMap = new HashMap<>(16);
        }
        return oldFieldMap;
    }

    /**
     * Replaces the existing-field map without changing rowCount, which only the constructor seeds.
     */
    public void setOldFieldMap(Map<String, Integer> oldFieldMap) {
        this.oldFieldMap = oldFieldMap;
    }

    /**
     * 是否预留字段
     */
    protected boolean validatePreCol(String field) {
        // Rejects the reserved primary-key name; a subclass can override this to reserve more
        // names.
        if ("f_sys_primary".equals(field)) {
            return false;
        }
        return true;
    }

    /*
     * 获取字段内容
     */
    private <T> T getColVal(String colKey, Object rowData) {
        return getColVal(colKey, rowData, null);
    }

    /**
     * defaultValue is returned when rowData is neither a DynamicObject nor a Map, or when the value is null.
     * The cast is unchecked, so a type mismatch surfaces where the caller assigns the result.
     */
    private <T> T getColVal(String colKey, Object rowData, T defaultValue) {
        Object result = null;
        if (rowData instanceof DynamicObject) {
            result = ((DynamicObject) rowData).get(colKey);
        } else if (rowData instanceof Map) {
            result = ((Map<?, ?>) rowData).get(colKey);
        }
        if (null == result) {
            return defaultValue;
        }
        return (T) result;
    }

    public void setEntry(boolean entry) {

        this.entry = entry;
    }

    /**
     * 校验字段的有效性
     *
     * @param field   字段名称
     * @param rowData 字段数据,可能为DynamicObject || Map<String,Object>,兼容
     * @return 错误消息
     */
    public Optional<String> validityField(String field, Object rowData) {

        boolean isenable = true;
        // The enabled flag is read only for a DynamicObject whose type declares an isenable
        // property; Map rows and other rows are always validated.
        if (rowData instanceof DynamicObject && null != ((DynamicObject) rowData).getDynamicObjectType()
                .getProperty("isenable")) {
            // A null isenable value falls back to true.
            isenable = getColVal("isenable", rowData, true);
        }
        if (!isenable) {
            return Optional.empty();
        }
        try {
            // ModelUtils reports an invalid name by throwing EpbsDBException, and its message
            // becomes the error text.
            ModelUtils.validityField(field);
            return Optional.empty();
        } catch (EpbsDBException e) {
            return Optional.of(e.getMessage());
        }
    }
}
