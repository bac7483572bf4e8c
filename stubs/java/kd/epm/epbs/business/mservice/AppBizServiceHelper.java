// Stand-in for the base-services entry to another application's business services (consolidation, budget,
// management reports), done here on the store: cube cells in epbs_olapcell, business data in its model's table.
package kd.epm.epbs.business.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.business.model.member.bean.MemberScope;
import kd.epm.epbs.business.mservice.bean.CleanDataContext;
import kd.epm.epbs.business.mservice.helper.BizDataSqlHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.mq.publisher.MQCommonPublisher;
import kd.epm.epbs.common.util.EpbsOperationResult;

public class AppBizServiceHelper {

    public static Proxy proxy(AppTypeEnum app) {
        return new Proxy(app);
    }

    /** The services of one application. */
    public static class Proxy {
        private final AppTypeEnum app;

        Proxy(AppTypeEnum app) {
            this.app = app;
        }

        /**
         * Deletes the model's cube cells whose member of every scoped dimension is one of the scope's members (member
         * numbers; an empty scope clears nothing) and that pass the filter. For a management-report business model whose
         * data model has a table, its rows are cleared the same way. The data holds failures by place (empty when none).
         */
        public EpbsOperationResult<Map<String, String>> clearModelData(CleanDataContext ctx) {
            Map<String, String> errors = new HashMap<>();
            Map<String, Set<String>> scopes = new HashMap<>();
            ctx.getDimMemScopes().forEach((dim, list) -> scopes.put(dim, list.stream().map(MemberScope::getNumber).collect(Collectors.toSet())));
            List<Object> cells = new ArrayList<>();
            for (DynamicObject cell : QueryServiceHelper.query("epbs_olapcell", "id,coord", new QFilter("model", "=", ctx.getModelId()).toArray())) {
                Map<String, Object> coord = JSON.parseObject(cell.getString("coord"));
                if (scopes.entrySet().stream().allMatch(e -> e.getValue().contains(coord.get(e.getKey())))
                        && (ctx.getQFilter() == null || ctx.getQFilter().test(coord::get))) {
                    cells.add(cell.get("id"));
                }
            }
            if (!cells.isEmpty()) {
                DeleteServiceHelper.delete("epbs_olapcell", new QFilter("id", "in", cells).toArray());
            }
            BizModelBean bizModel = app == AppTypeEnum.EMR && ctx.getBizModelId() != null
                    ? EpbsModelCacheHelper.get(ctx.getModelId()).getBizModelById(ctx.getBizModelId()) : null;
            if (bizModel != null && bizModel.getDataModelId() != null && bizModel.getDataModelId() != 0L) {
                try {
                    String[] t = BizDataSqlHelper.dataModelTable(bizModel.getDataModelId());
                    List<QFilter> filters = new ArrayList<>();
                    scopes.forEach((dim, members) -> filters.add(new QFilter(dim, "in", members)));
                    filters.add(ctx.getQFilter());
                    List<Object> params = new ArrayList<>();
                    String where = BizDataSqlHelper.where(filters, params);
                    DB.execute(DBRoute.of(t[1]), "DELETE FROM " + t[0] + (where.isEmpty() ? "" : " WHERE " + where), params.toArray());
                } catch (RuntimeException e) {
                    errors.put(bizModel.getNumber(), e.getMessage());
                }
            }
            return new EpbsOperationResult<>(errors.isEmpty(), errors.isEmpty() ? "" : errors.toString(), errors);
        }

        /** Hands a data-integration batch message to the message pool. */
        public EpbsOperationResult<Object> publishDIMessage(String message) {
            MQCommonPublisher.publishDIDataIntegrationBat(message);
            return new EpbsOperationResult<>(true, "", null);
        }

        /** Number and name of an extension model of the consolidation (bcm_extmodel). */
        public EpbsOperationResult<Map<String, Object>> getExtModelInfoById(Long id) {
            DynamicObject ext = BusinessDataServiceHelper.loadSingle(id, "bcm_extmodel");
            if (ext == null) {
                return new EpbsOperationResult<>(false, "Extension model " + id + " not found.", null);
            }
            Map<String, Object> data = new HashMap<>();
            data.put("number", ext.getString("number"));
            data.put("name", ext.getString("name"));
            return new EpbsOperationResult<>(true, "", data);
        }
    }
}
