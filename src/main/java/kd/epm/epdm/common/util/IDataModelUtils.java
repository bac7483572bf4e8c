/*
 * Static read helpers over a form data model or a DynamicObject: field values, properties and ids
 * of referenced objects, non-empty entry column values, a metadata existence check and the focused
 * entry row. An empty reference yields null or 0 instead of an exception.
 */
package kd.epm.epdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 表单数据模型与动态对象的取值工具
 */
public class IDataModelUtils {

    /**
     * 取表单模型或动态对象的字段值
     */
    public static Object getObjectValue(Object modelOrObj, String key) {
        // Any other type, null included, gives null.
        if (modelOrObj instanceof IDataModel) {
            return ((IDataModel) modelOrObj).getValue(key);
        }
        if (modelOrObj instanceof DynamicObject) {
            return ((DynamicObject) modelOrObj).get(key);
        }
        return null;
    }

    /**
     * 取动态对象引用字段的属性值，引用为空时返回null
     */
    public static Object getEntityValue(DynamicObject obj, String refKey, String prop) {
        // Both a null object and an empty reference give null.
        DynamicObject ref = obj == null ? null : obj.getDynamicObject(refKey);
        return ref == null ? null : ref.get(prop);
    }

    /**
     * 取表单模型引用字段的属性值，引用为空时返回null
     */
    public static Object getModelValue(String refKey, IDataModel model, String prop) {
        // The model must not be null, and a field value that is not a DynamicObject fails the
        // cast.
        DynamicObject ref = (DynamicObject) model.getValue(refKey);
        return ref == null ? null : ref.get(prop);
    }

    /**
     * 引用字段的id，为空时返回0
     */
    public static long getDynamicObjectId(String refKey, IDataModel model) {
        DynamicObject ref = (DynamicObject) model.getValue(refKey);
        return ref == null ? 0L : ref.getLong("id");
    }

    /**
     * 分录某列的非空值（可修改的列表）
     */
    public static List<String> getEntryColValueList(IDataModel model, String entry, String col) {
        List<String> list = new ArrayList<>(16);
        for (DynamicObject row : model.getEntryEntity(entry)) {
            // Values are kept in row order, and only those that pass StringUtils.isNotEmpty are
            // added.
            String value = row.getString(col);
            if (StringUtils.isNotEmpty(value)) {
                list.add(value);
            }
        }
        return list;
    }

    /**
     * 实体元数据是否存在
     */
    public static boolean entryExists(String entityId) {
        // A RuntimeException from the metadata lookup counts as not existing, and so does a null
        // result.
        try {
            return MetadataServiceHelper.getDataEntityType(entityId) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * 分录当前焦点行
     */
    public static int getEntryRowIndex(AbstractFormPlugin form, String entry) {
        return form.getView().getModel().getEntryCurrentRowIndex(entry);
    }

    private IDataModelUtils() {
    }
}
