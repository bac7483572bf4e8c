/*
 * Static helper for check-model storage. Most methods create a CheckORM for a scene id and model
 * type on each call and hand it a CheckBizModelQueryParam or CheckBizModelMultParam, so no state
 * is kept between calls. Raw table reads go through BizModelQueryServiceHelper.queryStream. Raw
 * inserts and deletes go through a two-step CUD service: the first call returns a CUDid, and the
 * second call uses it to perform the action. batchQueryDetailDataSet splits a large id list into
 * several IN queries and unions their datasets.
 */
package kd.epm.epdm.business.check.servicehelper;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.EPDMCUDRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.mservice.helper.BizModelQueryServiceHelper;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epdm.business.check.factory.orm.CheckORM;
import kd.epm.epdm.business.check.model.EpmlCheckBizTableRequest;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelMultParam;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelQueryParam;
import kd.epm.epdm.business.check.util.CheckDBUtil;
import kd.epm.epdm.business.di.util.CollectionUtil;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.common.check.util.CheckCommonUtil;

import org.apache.commons.lang.StringUtils;

public class CheckDBServiceHelper {

    private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, CheckDBServiceHelper.class);

    /**
     * Changes the caller's detailQueryParam: after it returns, the param's filter list holds the
     * last batch's IN filter plus the original filters, not the original list alone.
     */
    public static DataSet batchQueryDetailDataSet(String pkFieldKey, Collection<?> mainRecordIds, CheckBizModelQueryParam detailQueryParam) {

        // One less than the orm.opt.in.maxsize system property, so with the default of 60000 each
        // IN list holds at most 59999 ids.
        int batchSize = Integer.getInteger("orm.opt.in.maxsize", 60000) - 1;

        List<DataSet> detailDataSets = new ArrayList<>(16);
        // Copies the caller's filters before any batch clears the live list, so each batch can add
        // them back after its own IN filter.
        List<QFilter> filters = new ArrayList<>(detailQueryParam.getFilters());
        CheckCommonUtil.batchConsumeInByMaxSize(mainRecordIds, batchSize, recordIds -> {
            // The same param object is reused for every batch, so the previous batch's IN filter
            // must be removed before the next query.
            detailQueryParam.getFilters().clear();
            if (CollectionUtils.isNotEmpty(recordIds)) {
                detailQueryParam.getFilters().add(new QFilter(pkFieldKey, "in", recordIds));
                detailQueryParam.getFilters().addAll(filters);
            } else {
                // empty batch: filter that matches no rows
                detailQueryParam.getFilters().add(new QFilter("1", "=", 0));
            }

            // Each batch yields its own open DataSet; they are only combined after the loop.
            detailDataSets.add(queryDataSet(detailQueryParam));
        });

        // Needs at least one batch to have been queried, otherwise remove(0) fails. With a single
        // batch, that dataset is returned unchanged and its order comes from the query itself.
        DataSet detailDataSet = detailDataSets.remove(0);
        if (!detailDataSets.isEmpty()) {
            detailDataSet = detailDataSet.union(detailDataSets.toArray(new DataSet[0]));
            // Ordering is reapplied only to the union. The comma list is split as-is, so "a,b
            // desc" becomes ["a", "b desc"].
            if (StringUtils.isNotBlank(detailQueryParam.getOrderBy())) {
                detailDataSet = detailDataSet.orderBy(detailQueryParam.getOrderBy().split(","));
            }
        }
        return detailDataSet;
    }

    /**
     * Selects only the id field and copies each id into a list, and the try-with-resources block
     * closes the dataset afterwards.
     */
    public static List<Object> queryPrimaryKeys(Long sceneId, CheckMainModelTypeEnum mainModelType, List<QFilter> qFilterList) {
        CheckBizModelQueryParam queryParam = new CheckBizModelQueryParam(sceneId, mainModelType);
        queryParam.setSelectFieldKeys(Sets.newHashSet("id"));
        queryParam.setFilters(qFilterList);

        List<Object> rows = new ArrayList<>(16);
        try (DataSet ds = queryDataSet(queryParam)) {
            ds.forEachRemaining(row -> rows.add(row.get("id")));
        }
        return rows;
    }

    /**
     * Wraps the single filter in a one-element list and uses the same ORM check as the list
     * overload.
     */
    public static boolean exists(Long sceneId, CheckMainModelTypeEnum mainModelType, QFilter qFilter) {
        return CheckORM.create(sceneId, mainModelType).exists(Collections.singletonList(qFilter));
    }

    public static boolean exists(Long sceneId, CheckMainModelTypeEnum mainModelType, List<QFilter> qFilters) {
        return CheckORM.create(sceneId, mainModelType).exists(qFilters);
    }

    /**
     * selectFieldKeys is a comma-separated string whose parts are added to the param's existing
     * select set; null or empty adds nothing. top is passed through unchanged.
     */
    public static DataSet queryDataSet(Long sceneId, CheckMainModelTypeEnum mainModelType, String selectFieldKeys,
                                       List<QFilter> qFilters, String orderBy, int top) {
        CheckBizModelQueryParam queryParam = new CheckBizModelQueryParam(sceneId, mainModelType);
        if (StringUtils.isNotEmpty(selectFieldKeys))
            queryParam.getSelectFieldKeys().addAll(Arrays.asList(selectFieldKeys.split(",")));
        queryParam.setFilters(qFilters);
        queryParam.setOrderBy(orderBy);
        queryParam.setTop(top);
        return queryDataSet(queryParam);
    }

    public static Row queryOne(CheckBizModelQueryParam queryParam) {
        // Sets top on the caller's own param object, so the limit of 1 stays on it after the call.
        queryParam.setTop(1);
        // query always returns a non-null list, so Optional.of is safe here; an empty result
        // yields null instead of an exception.
        return Optional.of(query(queryParam))
                .filter(list -> !list.isEmpty())
                .map(list -> list.get(0))
                .orElse(null);
    }

    public static DynamicObject loadSingle(CheckBizModelQueryParam queryParam) {
        // Same single-row pattern as queryOne, but rows come back as loaded DynamicObjects rather
        // than dataset rows.
        queryParam.setTop(1);
        return Optional.of(load(queryParam))
                .filter(list -> !list.isEmpty())
                .map(list -> list.get(0))
                .orElse(null);
    }

    public static DynamicObjectCollection load(CheckBizModelQueryParam queryParam) {
        return CheckORM.create(queryParam.getSceneId(), queryParam.getModelType()).load(queryParam);
    }

    public static List<Row> query(CheckBizModelQueryParam queryParam) {
        List<Row> rows = new ArrayList<>(16);
        try (DataSet ds = queryDataSet(queryParam)) {
            // Each row is passed through CheckDBUtil.persistRow while the dataset is still open,
            // and the dataset is closed on leaving the try block.
            ds.forEachRemaining(row -> rows.add(CheckDBUtil.persistRow(row)));
        }
        return rows;
    }

    public static DataSet queryDataSet(CheckBizModelQueryParam queryParam) {
        return CheckORM.create(queryParam.getSceneId(), queryParam.getModelType()).queryDataSet(queryParam);
    }

    public static EPDMDataResponse<List<Map<String, Object>>> insert(CheckBizModelMultParam multParam, Collection<DynamicObject> rows) {
        return CheckORM.create(multParam.getSceneId(), multParam.getModelType()).insert(multParam, rows);
    }

    public static EPDMDataResponse<List<Map<String, Object>>> update(CheckBizModelMultParam multParam, Collection<DynamicObject> rows) {
        return CheckORM.create(multParam.getSceneId(), multParam.getModelType()).update(multParam, rows);
    }

    /**
     * Each pair holds the field values to set and the filter that selects the rows they apply to;
     * the ORM returns no response here.
     */
    public static void updateMult(CheckBizModelMultParam multParam, List<Pair<Map<String, Object>, QFilter>> params) {
        CheckORM.create(multParam.getSceneId(), multParam.getModelType()).update(multParam, params);
    }

    public static EPDMDataResponse<Map<String, Object>> update(CheckBizModelMultParam multParam, Map<String, Object> fieldValues, QFilter qFilter) {
        return CheckORM.create(multParam.getSceneId(), multParam.getModelType()).update(multParam, fieldValues, qFilter);
    }

    public static EPDMDataResponse<Map<String, Object>> delete(CheckBizModelMultParam multParam, List<EPDMFilter> filters) {
        return CheckORM.create(multParam.getSceneId(), multParam.getModelType()).delete(multParam, filters);
    }

    public static int count(long sceneId, CheckMainModelTypeEnum modelType, List<QFilter> filters) {
        return CheckORM.create(sceneId, modelType).count(filters);
    }

    /**
     * Builds a table request from the table name, route and link, and sets the page size to
     * Integer.MAX_VALUE so one page covers every row.
     */
    public static BizResultDataSet queryTableDataSet(String tableName, String link, String dbRoute,
                                                     Set<BizDataModelRequest.SelectField> selectFields, List<QFilter> filters, String group, String orderBy) {
        EpmlCheckBizTableRequest bizTableRequest = new EpmlCheckBizTableRequest(tableName, dbRoute, link);
        bizTableRequest.setFilters(filters);
        selectFields.forEach(bizTableRequest::addSelectField);
        bizTableRequest.setGroup(group);
        bizTableRequest.setOrderBy(orderBy);
        bizTableRequest.getPager().setPageSize(Integer.MAX_VALUE);
        return queryStream(bizTableRequest);
    }

    public static BizResultDataSet queryStream(EpmlCheckBizTableRequest bizTableRequest) {
        // With no select fields given, buildSelectField(null, true) fills the selection before the
        // query is sent.
        if (CollectionUtil.isEmpty(bizTableRequest.getSelects())) {
            bizTableRequest.buildSelectField(null, true);
        }

        BizDataModelResponse response = BizModelQueryServiceHelper.queryStream(bizTableRequest);
        // A failed response becomes a KDBizException carrying the service message, so callers only
        // ever get a result set.
        if (!response.isSuccess()) {
            throw new KDBizException(response.getMessage());
        }
        return (BizResultDataSet) response.getData();
    }

    /**
     * Two service calls. createMultCUDid is sent one request with a fresh pkey and returns a
     * CUDid. actionMult then sends that CUDid, the same pkey and the rows.
     */
    public static EPDMDataResponse<List<Map<String, Object>>> insertCURDRows(long dataModelId, String link, String dbRoute,
                                                                             List<Map<String, Object>> rows) {
        EPDMCUDRequest request = new EPDMCUDRequest();
        request.setApp("epm");
        request.setAction("C");
        request.setModel(IDUtils.toString(dataModelId));
        // A blank link falls back to the number of the default link, and a blank dbRoute falls
        // back to the default route; the delete path below uses the same fallbacks.
        request.setLink(StringUtils.isNotEmpty(link) ? link : CheckDDLServiceHelper.getDefaultLink().getString("number"));
        request.setDbRoute(StringUtils.isNotEmpty(dbRoute) ? dbRoute : CheckDDLServiceHelper.getDefaultDBRounte());
        request.setPkey(GlobalIdUtil.genStringId());
        EPDMDataResponse<Map<String, Object>> CUDidResponse = CheckDBUtil.invokeDataModelCUDService("createMultCUDid",
                Collections.singletonList(request));

        // Only a null response is checked; getData() on the next step is read without a check.
        if (CUDidResponse == null) {
            throw new KDBizException("CUDidResponse is null");
        }

        Map<String, Object> params = new HashMap<>(16);
        params.put("CUDid", CUDidResponse.getData().get("CUDid"));
        params.put("pkey", request.getPkey());
        params.put("rows", rows);
        return CheckDBUtil.invokeDataModelCUDService("actionMult", Collections.singletonList(params));
    }

    /**
     * Runs the delete in a new transaction through TXUtils.requiresNew. The AtomicReference
     * carries the result out of the lambda, because a local variable captured there cannot be
     * reassigned.
     */
    public static EPDMDataResponse<Map<String, Object>> deleteCURDData(long dataModelId, String link, String dbRoute, List<EPDMFilter> filters){
        AtomicReference<EPDMDataResponse<Map<String, Object>>> response = new AtomicReference<>();
        TXUtils.requiresNew(tx-> {
            EPDMCUDRequest request = new EPDMCUDRequest();
            request.setApp("epdm");
            request.setAction("D");
            request.setModel(IDUtils.toString(dataModelId));
            request.setLink(StringUtils.isNotEmpty(link) ? link : CheckDDLServiceHelper.getDefaultLink().getString("number"));
            request.setDbRoute(StringUtils.isNotEmpty(dbRoute) ? dbRoute : CheckDDLServiceHelper.getDefaultDBRounte());
            // Filters are set on the request only when the list is non-empty.
            if (!CollectionUtil.isEmpty(filters)) {
                request.setFilters(filters);
            }
            // Unlike the insert path, this uses the single-request createCUDid and does not set a
            // pkey.
            EPDMDataResponse<Map<String, Object>> res = CheckDBUtil.invokeDataModelCUDService("createCUDid", request);

            Map<String, Object> params = new HashMap<>(1);
            // The delete call is identified only by the CUDid returned from the previous step.
            params.put("CUDid", res.getData().get("CUDid"));
            response.set(CheckDBUtil.invokeDataModelCUDService("delete", params));
        });
        // Holds whatever the delete call set inside the transaction block.
        return response.get();
    }
}
