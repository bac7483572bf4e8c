/*
 * Implements the check-table data operations by sending requests through helper services, routed
 * by a scene route (link, database route, scene id) and a main-model route (data model id, table,
 * form number), both fixed at construction. Reads build one EpmlCheckBizTableRequest from the
 * route's table, rinsed filters, select fields, grouping, ordering, paging and top; load, exists
 * and the count request all follow that path. Writes go to the data-model CUD services keyed by
 * the route's data model id. Each route use passes through getFormRouteBean, which throws when no
 * usable route was given, so a missing route surfaces on first use rather than at construction.
 */
package kd.epm.epdm.business.check.factory.orm;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.EPDMBatchParam;
import kd.epm.epbs.business.mservice.EPDMCUDRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.mservice.helper.BizModelQueryServiceHelper;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.check.model.EpmlCheckBizTableRequest;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelMultParam;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelQueryParam;
import kd.epm.epdm.business.check.model.ddl.MainModelRouteBean;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.business.check.servicehelper.CheckDBServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckDDLServiceHelper;
import kd.epm.epdm.business.check.util.CheckDBUtil;
import kd.epm.epdm.business.di.util.CollectionUtil;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

import org.apache.commons.lang.StringUtils;

/***
 * @Description：DB类型数据库ORM
 *
 */
public class CheckDBORMImpl implements CheckORM {

    /**
     *  场景路由信息
     */
    private final SceneRouteBean sceneRouteBean;
    /**
     * Used only by exists, to rebuild a query parameter for the same model type.
     */
    private final CheckMainModelTypeEnum modelTypeEnum;
    /**
     * May be null or MainModelRouteBean.EMPTYROUTE when built by CheckORM.create for an unknown
     * route type; read it only through getFormRouteBean.
     */
    private final MainModelRouteBean formRouteBean;

    public CheckDBORMImpl(SceneRouteBean sceneRouteBean, CheckMainModelTypeEnum modelTypeEnum, MainModelRouteBean formRouteBean){
        this.sceneRouteBean = sceneRouteBean;
        this.modelTypeEnum = modelTypeEnum;
        this.formRouteBean = formRouteBean;
    }

    @Override
    public DynamicObjectCollection load(CheckBizModelQueryParam queryParam) {
        // Runs the same request as queryDataSet, then converts the stream into objects typed by
        // the route's form number, keeping only the requested select keys.
        return CheckDBUtil.toDynamicObjectCollection(queryDataSet(queryParam), getFormRouteBean().getFormNum(), queryParam.getSelectFieldKeys());
    }

    @Override
    public DataSet queryDataSet(CheckBizModelQueryParam queryParam) {
        // Filters, group, order and select fields are all rinsed against the form route before
        // they are set, so callers pass model-level keys rather than table columns.
        EpmlCheckBizTableRequest bizTableRequest = new EpmlCheckBizTableRequest(getFormRouteBean().getTable(),getSceneRouteBean().getDbRoute(), getSceneRouteBean().getDbRoute());
        bizTableRequest.setFilters(CheckDBUtil.rinseFilters(getFormRouteBean(),queryParam.getFilters()).getFilters());
        CheckDBUtil.buildSelectFields(getFormRouteBean(), queryParam).forEach(bizTableRequest::addSelectField);
        // An empty group list joins to an empty string.
        bizTableRequest.setGroup(String.join(",",CheckDBUtil.rinseGroupByFields(getFormRouteBean(),queryParam)));
        bizTableRequest.setOrderBy(CheckDBUtil.rinseOrderByString(getFormRouteBean(),queryParam));
        bizTableRequest.setPager(queryParam.getPaper());
        // Top is set only when positive, so 0 or a negative value leaves the row count unlimited.
        if (queryParam.getTop() > 0) {
            bizTableRequest.setTop(queryParam.getTop());
        }
        // The returned DataSet is a stream the caller must close; exists does this with
        // try-with-resources.
        return CheckDBServiceHelper.queryStream(bizTableRequest);
    }

    @Override
    public EPDMDataResponse<List<Map<String, Object>>> insert(CheckBizModelMultParam multParam, Collection<DynamicObject> rows) {
        // The rows are converted to CUD row maps and inserted under the route's data model, link
        // and database route; multParam is not used.
        return CheckDBServiceHelper.insertCURDRows(getFormRouteBean().getDataModelId(), getSceneRouteBean().getLink(), getSceneRouteBean().getDbRoute(), CheckDBUtil.convertCURDRows(rows));
    }

    @Override
    public EPDMDataResponse<List<Map<String, Object>>> update(CheckBizModelMultParam multParam, Collection<DynamicObject> rows) {
        // An empty row set returns a 200 response without deleting or inserting anything.
        if(CollectionUtil.isEmpty(rows)){
            return new EPDMDataResponse<>(200,"");
        }
        // The primary key property comes from the first row's type, so all rows are expected to
        // share one entity type.
        ISimpleProperty primaryKey = rows.iterator().next().getDynamicObjectType().getPrimaryKey();
        // One "in" filter on the key alias; the set collapses duplicate keys, so two rows with key
        // 7 give a single value 7.
        List<EPDMFilter> filters = Collections.singletonList(new EPDMFilter(primaryKey.getAlias(), "in",rows.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet())));
        EPDMDataResponse<Map<String, Object>> delResult = CheckDBServiceHelper.deleteCURDData(getFormRouteBean().getDataModelId(), getSceneRouteBean().getLink(), getSceneRouteBean().getDbRoute(), filters);
        // The update is a delete followed by a re-insert; if the delete fails this throws before
        // any insert runs.
        if(!delResult.isSuccess()){
            throw new KDBizException("update error"+delResult.getMessage());
        }
        return insert(multParam,rows);
    }

    @Override
    public EPDMDataResponse<Map<String, Object>> update(CheckBizModelMultParam multParam, List<Pair<Map<String, Object>, QFilter>> params) {
        // Returned unchanged when params is null or empty, so no CUD id is requested.
        EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse<>(200, "");
        if (params != null && !params.isEmpty()) {
            String dbRoute = getSceneRouteBean().getDbRoute();
            // 修改 生成CUDid
            EPDMCUDRequest request = new EPDMCUDRequest();
            request.setApp("epm");
            request.setAction("U");
            request.setModel(IDUtils.toString(getFormRouteBean().getDataModelId()));
            // An empty link falls back to the number of the default link, and an empty database
            // route to the default route.
            request.setLink(StringUtils.isNotEmpty(getSceneRouteBean().getLink()) ? getSceneRouteBean().getLink() : CheckDDLServiceHelper.getDefaultLink().getString("number"));
            request.setDbRoute(StringUtils.isNotEmpty(dbRoute) ? dbRoute : CheckDDLServiceHelper.getDefaultDBRounte());
            request.setPkey(GlobalIdUtil.genStringId());
            // All batches below share the CUDid returned here.
            EPDMDataResponse<Map<String, Object>> CUDidResponse = CheckDBUtil.invokeDataModelCUDService("createMultCUDid", Collections.singletonList(request));
            if (CUDidResponse == null) {
                throw new KDBizException("CUDidResponse is null");
            } else {
                List<EPDMBatchParam> batchParams = new ArrayList<>(16);

                for (Pair<Map<String, Object>, QFilter> paramPair : params) {
                    EPDMBatchParam param = new EPDMBatchParam();
                    param.setAct("U");
                    // Each pair becomes one update step whose sets are the rinsed field values and
                    // whose expression is its rinsed filter, serialized.
                    param.setType(2);
                    param.setSets(CheckDBUtil.rinseFieldValues(getFormRouteBean(), paramPair.p1));
                    param.setExpress(CheckDBUtil.rinseFilters(getFormRouteBean(), Collections.singletonList(paramPair.p2)).toFilter().toSerializedString());
                    batchParams.add(param);
                    // Sends every 10000 steps. For 25000 pairs this sends at 10000 and at 20000,
                    // then the final call carries 5000; for exactly 20000 the final call carries
                    // an empty list.
                    if (batchParams.size() >= 10000) {
                        response = CheckDBUtil.invokeDataModelCUDService("updateMult", CUDidResponse.getData().get("CUDid"), batchParams);
                        batchParams.clear();
                        // A null response from an intermediate batch does not throw, and
                        // processing continues.
                        if(response != null && !response.isSuccess()){
                            throw new KDBizException("updateMult error : "+response.getMessage());
                        }
                    }
                }
                // Only the response of this last call is returned to the caller.
                return CheckDBUtil.invokeDataModelCUDService("updateMult", CUDidResponse.getData().get("CUDid"), batchParams);
            }
        } else {
            return response;
        }
    }

    @Override
    public EPDMDataResponse<Map<String, Object>> delete(CheckBizModelMultParam multParam, List<EPDMFilter> filters) {
        // Filters are rinsed against the form route before the delete request is sent.
        return CheckDBServiceHelper.deleteCURDData(getFormRouteBean().getDataModelId(), getSceneRouteBean().getLink(), getSceneRouteBean().getDbRoute(), CheckDBUtil.rinseEPDMFilters(getFormRouteBean(), filters));
    }

    @Override
    public int count(List<QFilter> filters) {
        EpmlCheckBizTableRequest bizTableRequest = new EpmlCheckBizTableRequest(getFormRouteBean().getTable(),getSceneRouteBean().getDbRoute(), getSceneRouteBean().getDbRoute());
        bizTableRequest.setFilters(CheckDBUtil.rinseFilters(getFormRouteBean(),filters).getFilters());
        // The request only counts rows; the single fid select field is all it needs.
        bizTableRequest.setCountOnly(true);
        bizTableRequest.addSelectField(new BizDataModelRequest.SelectField("fid", "fid", null));
        EPDMDataResponse<?> response = BizModelQueryServiceHelper.query(bizTableRequest);
        EPDMDataResponse.Pager pager = response.getPager();

        // The total is read from the response pager, and a response with no pager counts as 0.
        return pager == null ? 0 : pager.getTotal();
    }

    @Override
    public boolean exists(List<QFilter> qFilters) {
        // Reuses queryDataSet with only "id" selected and top 1, so at most one row is fetched to
        // answer the check.
        CheckBizModelQueryParam queryParam = new CheckBizModelQueryParam(getSceneRouteBean().getSceneId(), getModelTypeEnum());
        queryParam.setSelectFieldKeys(Sets.newHashSet("id"));
        queryParam.setFilters(qFilters);
        queryParam.setTop(1);
        try(DataSet ds = queryDataSet(queryParam)){
            return !ds.isEmpty();
        }
    }

    public MainModelRouteBean getFormRouteBean() {
        // EMPTYROUTE is compared by identity, so only that shared instance or null is rejected.
        if(formRouteBean == null || formRouteBean == MainModelRouteBean.EMPTYROUTE){
            throw new KDBizException(ResManager.loadKDString("未找到正确的路由信息", "CheckDBORMImpl_1", "epm-epml-business", new Object[0]));
        }
        return formRouteBean;
    }

    public SceneRouteBean getSceneRouteBean() {
        return sceneRouteBean;
    }

    public CheckMainModelTypeEnum getModelTypeEnum() {
        return modelTypeEnum;
    }
}
