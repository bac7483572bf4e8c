/*
 * Names the insert, delete and save operations on entity models. Each operation has a localized
 * label, and its operation code depends on whether the store is columnar.
 */
package kd.epm.epdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 实体模型的操作：新增/删除/保存
 */
public enum DataModelEntityOpeEnum {
    _INSERT("新增"),
    _DELETE("删除"),
    _SAVE("保存");

    private final String label;

    DataModelEntityOpeEnum(String label) {
        this.label = label;
    }

    /**
     * 操作编码，列存库不支持更新，保存改为实体保存
     */
    public String getNumber(boolean isColumnStore) {
        // Only _SAVE changes, and only when isColumnStore is true. For example,
        // _SAVE.getNumber(true) gives "_ENTITY_SAVE", _SAVE.getNumber(false) gives "_SAVE", and
        // _DELETE gives "_DELETE" either way.
        return isColumnStore && this == _SAVE ? "_ENTITY_SAVE" : name();
    }

    public String getLabel() {
        // Because name() already starts with an underscore, the resource key reads, for example,
        // "DataModelEntityOpeEnum_INSERT".
        return ResManager.loadKDString(label, "DataModelEntityOpeEnum" + name(), "epm-epml-common");
    }
}
