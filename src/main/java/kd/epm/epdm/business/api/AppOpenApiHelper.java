/*
 * Serves the application's open API. It lists the dimensions of a business model as plain maps
 * inside a CustomApiResult, and it tells whether a database-link record is of the current-database
 * type. An instance only carries a default application number, which is used when a call passes
 * none.
 */
package kd.epm.epdm.business.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.epbs.common.enums.DBTypeEnum;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epdm.business.quota.helper.QuotaHelper;

/**
 * 应用开放接口：经数据库连接所指环境（自身连接为空）查询应用的模型信息
 */
public class AppOpenApiHelper {

    /**
     * The fallback application number, used by queryDims when its own app argument is null.
     */
    private final String app;

    private AppOpenApiHelper(String app) {
        this.app = app;
    }

    public static AppOpenApiHelper get(String app) {
        return new AppOpenApiHelper(app);
    }

    /**
     * 维度列表，每项含 id、number、name、dataType、mdDimType、membermodel（维度成员所在实体）
     */
    public CustomApiResult<Object> queryDims(String app, String modelNumber, String bizModelNumber, DynamicObject link) {
        try {
            List<Map<String, Object>> dims = new ArrayList<>(16);
            // The app argument takes precedence over the instance's app. Each dimension becomes
            // one map, and the list keeps the order in which QuotaHelper returns the dimensions.
            for (IBaseBizModelDim dim : QuotaHelper.get().getDims(app != null ? app : this.app, modelNumber, bizModelNumber)) {
                Map<String, Object> map = new HashMap<>(8);
                map.put("id", dim.getId());
                map.put("number", dim.getNumber());
                map.put("name", dim.getNameString());
                // dataType is added only for IBizModelDim dimensions whose type is set, so base
                // dimensions lack the key entirely; mdDimType is always present but may be null.
                if (dim instanceof IBizModelDim && ((IBizModelDim) dim).getDataType() != null) {
                    map.put("dataType", ((IBizModelDim) dim).getDataType().name());
                }
                map.put("mdDimType", dim.getMdDimType() == null ? null : dim.getMdDimType().getType());
                // 各体系维度的成员均存于基础服务的成员实体
                map.put("membermodel", "epbs_member");
                dims.add(map);
            }
            return CustomApiResult.success(dims);
        } catch (KDBizException e) {
            return CustomApiResult.fail("500", e.getMessage());
        }
    }

    /**
     * 数据库连接是否指向当前账套
     */
    public boolean checkCurrentAccountId(DynamicObject link) {
        // A null link counts as not current. Otherwise the link's database_type text must resolve
        // to DBTypeEnum.CURRENTDB.
        return link != null && DBTypeEnum.CURRENTDB == DBTypeEnum.getBy(link.getString("database_type"));
    }
}
