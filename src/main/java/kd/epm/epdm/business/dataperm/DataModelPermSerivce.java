/*
 * Works out the current user's field and row permissions on a data main model, using a permission
 * context bound to the data-model business object. Each cached permission item is passed in turn
 * to a DataModelPermHandler, and the fields and row filter it collects form the result.
 */
package kd.epm.epdm.business.dataperm;

import java.util.HashMap;
import java.util.List;

import kd.epm.epbs.business.permission.data.helper.DataPermCacheHelper;
import kd.epm.epbs.common.cache.permset.bean.RefModelPermBean;
import kd.epm.epbs.common.cache.permset.bean.RefModelPermValItem;
import kd.epm.epdm.business.dataperm.context.EpdmPermContext;

/**
 * 数据模型的字段、行权限
 */
public class DataModelPermSerivce<T> {

    /** 权限集覆盖的业务对象：数据模型 */
    private static final String BIZ_NUM = "epdm_dm";

    /**
     * 当前用户在主模型上的权限：管理员或无权限项时不受限（字段、行均为null），
     * 否则为去掉隐藏字段后剩下的字段，及各权限项行条件之“或”
     */
    public RefModelPermBean get(Long dmMainId) {
        EpdmPermContext ctx = new EpdmPermContext();
        ctx.setBizNum(BIZ_NUM);
        if (ctx.isAdmin()) {
            return new RefModelPermBean(null, null);
        }
        List<RefModelPermValItem> items = DataPermCacheHelper.getRefModelPermItems(ctx, dmMainId);
        if (items.isEmpty()) {
            return new RefModelPermBean(null, null);
        }
        DataModelPermHandler handler = new DataModelPermHandler();
        handler.init(ctx, dmMainId);
        items.forEach(handler::handle);
        // The field map is copied into a new HashMap, so the returned bean does not share the
        // handler's map.
        return new RefModelPermBean(new HashMap<>(handler.getFields()), handler.getQFilter());
    }
}
