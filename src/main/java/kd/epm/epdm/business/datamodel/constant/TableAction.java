/*
 * Lists the table actions, each named with a leading underscore, and turns an action name back
 * into its constant through find.
 */
package kd.epm.epdm.business.datamodel.constant;

/**
 * 表名称 动作
 */
public enum TableAction {
    /**
     *删除
     */
    _DELETE,
    /**
     * 插入
     */
    _INSERT,
    /**
     * 更新
     */
    _UPDATE,
    /**
     * 直接保存
     */
    _SAVE,
    /**
     * 插入或更新
     */
    _UPSERT,
    /**
     * 实体保存
     */
    _ENTITY_SAVE;

    /**
     * Matches exactly and case-sensitively against the constant names, so "_SAVE" gives _SAVE
     * while "_save" or "SAVE" gives null; null input and names that match no constant also give
     * null.
     */
    public static TableAction find(String name) {
        if (name == null || !name.startsWith("_"))
            return null;

        if (name.equals(TableAction._SAVE.name())) {
            return TableAction._SAVE;
        }
        if (name.equals(TableAction._DELETE.name())) {
            return TableAction._DELETE;
        }
        if (name.equals(TableAction._INSERT.name())) {
            return TableAction._INSERT;
        }
        if (name.equals(TableAction._UPDATE.name())) {
            return TableAction._UPDATE;
        }
        if (name.equals(TableAction._UPSERT.name())) {
            return TableAction._UPSERT;
        }
        if (name.equals(TableAction._ENTITY_SAVE.name())) {
            return TableAction._ENTITY_SAVE;
        }
        return null;
    }
}
