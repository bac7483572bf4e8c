/*
 * Field keys of the query analysis form, plus a helper that loads one analysis by id. The load can
 * go straight to the data service, or through a cache that lasts for one thread.
 */
package kd.epm.epdm.common.enums.form;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 查询分析（epdm_analysis）的字段标识：分析的数据模型及其过滤条件分录
 */
public enum EpdmAnalysisEnum {
    id, filters, filter_field, filter_compare, filter_value;

    public static String getFormId() {
        return "epdm_analysis";
    }

    /**
     * Always returns id. It gives callers a constant to call the instance helpers on.
     */
    public static EpdmAnalysisEnum get() {
        return id;
    }

    /**
     * Returns the constant name, which is the field key used on the form.
     */
    public String s() {
        return name();
    }

    /**
     * 按id加载查询分析，cache时同一线程内只加载一次
     */
    public DynamicObject loadSingle(Object pk, boolean cache) {
        if (!cache) {
            return BusinessDataServiceHelper.loadSingle(pk, getFormId());
        }
        // The cache key is the form id, "_" and the pk, for example "epdm_analysis_100". A second
        // cached call on the same thread with the same pk returns the first loaded object and does
        // not reload.
        return (DynamicObject) ThreadCache.get(getFormId() + "_" + pk, () -> BusinessDataServiceHelper.loadSingle(pk, getFormId()));
    }
}
