/*
 * Keeps the route handling of CheckDBORMImpl but runs every read and write through the platform
 * ORM and the save, delete and load service helpers, using the route's form number as the entity
 * name instead of a table request. The load and queryDataSet methods fill an empty select-key set
 * in place with all properties of that dynamic type, which changes the caller's query parameter.
 * The write methods return a fixed 200 response whose data is null, built without inspecting the
 * helper calls.
 */
package kd.epm.epdm.business.check.factory.orm;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.common.util.DynUtils;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelMultParam;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelQueryParam;
import kd.epm.epdm.business.check.model.ddl.MainModelRouteBean;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.business.di.util.CollectionUtil;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

/***
 * @Description：动态form类型ORM
 *
 */
public class CheckDynamicORMImpl extends CheckDBORMImpl {

    public CheckDynamicORMImpl(SceneRouteBean sceneRouteBean, CheckMainModelTypeEnum modelTypeEnum, MainModelRouteBean formRouteBean) {
        super(sceneRouteBean, modelTypeEnum, formRouteBean);
    }

    @Override
    public DynamicObjectCollection load(CheckBizModelQueryParam queryParam) {
        // Adds into the collection returned by the parameter, so that collection must be mutable,
        // and the caller sees the added keys afterwards.
        if(CollectionUtil.isEmpty(queryParam.getSelectFieldKeys())){
            queryParam.getSelectFieldKeys().addAll(DynUtils.getDynamicTypeProperties(getFormRouteBean().getFormNum()));
        }
        // The collection is typed by the entity metadata of the form number, then filled with the
        // loaded objects.
        DynamicObjectCollection ret = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(getFormRouteBean().getFormNum()),null);
        ret.addAll(Arrays.asList(BusinessDataServiceHelper.load(getFormRouteBean().getFormNum(), String.join(",", queryParam.getSelectFieldKeys().toArray(new String[0])),queryParam.getFilters().toArray(new QFilter[0]))));
        return ret;
    }

    @Override
    public DataSet queryDataSet(CheckBizModelQueryParam queryParam) {
        if(CollectionUtil.isEmpty(queryParam.getSelectFieldKeys())){
            queryParam.getSelectFieldKeys().addAll(DynUtils.getDynamicTypeProperties(getFormRouteBean().getFormNum()));
        }
        BizDataModelRequest.Pager curPager = queryParam.getPaper();
        // Pages are 1-based: page 3 with size 20 starts at row 40.
        int from = curPager.getPageSize() * (curPager.getCurrPage() - 1);
        // With a top set, length is capped by the rows left under it, e.g. top 50 and from 40 give
        // min(20, 50 - 40) = 10; a page past top gets 0.
        int length = queryParam.getTop() > 0
                ? Math.min(curPager.getPageSize(), Math.max(0, queryParam.getTop() - from))
                : curPager.getPageSize();
        // The parameter's hash code is used as the query name passed to the ORM.
        DataSet dstDataSet = ORM.create().queryDataSet(Integer.toString(queryParam.hashCode()),
                getFormRouteBean().getFormNum(), String.join(",", queryParam.getSelectFieldKeys()),
                queryParam.getFilters().toArray(new QFilter[0]), queryParam.getOrderBy(),
                from, length);
        if (!CollectionUtil.isEmpty(queryParam.getGroupFields())) {
            // Grouping replaces the row-level result with one row per distinct combination of the
            // group fields.
            GroupbyDataSet groupbyDataSet = dstDataSet.groupBy(queryParam.getGroupFields().toArray(new String[0]));
            if (!CollectionUtil.isEmpty(queryParam.getSumFields())) {
                // 只求和不在分组里面的选择字段
                for (String selectField : queryParam.getSumFields()) {
                    if(!queryParam.getGroupFields().contains(selectField)){
                        groupbyDataSet.sum(selectField);
                    }
                }
            }
            // 默认追加数量
            groupbyDataSet.count("count");
            // After finish, dstDataSet holds the grouped rows with their sum columns and the count
            // column.
            dstDataSet = groupbyDataSet.finish();
        }
        return dstDataSet;
    }

    @Override
    public EPDMDataResponse<List<Map<String, Object>>> insert(CheckBizModelMultParam multParam, Collection<DynamicObject> rows) {
        // All rows are saved in one call; multParam is not used.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return new EPDMDataResponse<>(200,null);
    }

    @Override
    public EPDMDataResponse<List<Map<String, Object>>> update(CheckBizModelMultParam multParam, Collection<DynamicObject> rows) {
        // Unlike the parent, which deletes and re-inserts, this updates the objects in place.
        SaveServiceHelper.update(rows.toArray(new DynamicObject[0]));
        return new EPDMDataResponse<>(200,null);
    }

    @Override
    public EPDMDataResponse<Map<String, Object>> delete(CheckBizModelMultParam multParam, List<EPDMFilter> filters) {
        // Each filter is converted with toQFilter(false), and rows of the form entity matching
        // them are deleted.
        DeleteServiceHelper.delete(getFormRouteBean().getFormNum(), filters.stream().map(e -> e.toQFilter(false)).toArray(QFilter[]::new));
        return new EPDMDataResponse<>(200,null);
    }

    @Override
    public int count(List<QFilter> filters) {
        // Counts rows of the form entity that match the filters, under the query name "count".
        return ORM.create().count("count", getFormRouteBean().getFormNum(), filters.toArray(new QFilter[0]));
    }

    @Override
    public boolean exists(List<QFilter> qFilters) {
        return ORM.create().exists(getFormRouteBean().getFormNum(), qFilters.toArray(new QFilter[0]));
    }
}
