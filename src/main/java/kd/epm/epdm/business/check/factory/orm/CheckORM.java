/*
 * Defines the check-table data operations and a factory that picks the implementation for a scene
 * and a main-model type. create loads the scene's route, finds the form route for the model type,
 * and chooses between direct database access and platform ORM access based on that route's class
 * and the ORM database-type flag. The default single-pair update delegates to the batch update, so
 * implementations only supply the list form.
 */
package kd.epm.epdm.business.check.factory.orm;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelMultParam;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelQueryParam;
import kd.epm.epdm.business.check.model.ddl.DynamicFormRouteBean;
import kd.epm.epdm.business.check.model.ddl.IFormRouteBean;
import kd.epm.epdm.business.check.model.ddl.MainModelRouteBean;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.business.check.util.CheckDBUtil;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

/**
 *
 * @Description：差异表数据操作ORM
 *
 */
public interface CheckORM {

    /***
     * 基于场景、主实体类型，获取对应ORM实体
     * @param sceneId 场景ID
     * @param modelTypeEnum 数据源主实体类型
     */
    static CheckORM create(long sceneId, CheckMainModelTypeEnum modelTypeEnum) {
        SceneRouteBean sceneRouteBean = CheckSceneServiceHelper.loadSceneRoute(sceneId);
        IFormRouteBean formRouteBean = CheckDBUtil.searchFormRouteBean(sceneRouteBean, modelTypeEnum);
        // Identity comparison with the shared empty route; any other route passes this check.
        if (formRouteBean == MainModelRouteBean.EMPTYROUTE) {
            throw new KDBizException(ResManager.loadKDString("未找到正确的路由信息", "CheckORM_1", "epm-epml-business", new Object[0]));
        }
        // Form类型特殊处理
        if (formRouteBean instanceof DynamicFormRouteBean) {
            // A dynamic form route is copied into a new MainModelRouteBean carrying its data model
            // id, table and form number, because both implementations take that type.
            return new CheckDynamicORMImpl(sceneRouteBean, modelTypeEnum, new MainModelRouteBean(formRouteBean.getDataModelId(),formRouteBean.getTable(),formRouteBean.getFormNum()));
        } else if (formRouteBean instanceof MainModelRouteBean) {
            // When the ORM database type applies, main-model routes also use the ORM-backed
            // implementation.
            if (CheckDBUtil.isOrmDBType()) {
                return new CheckDynamicORMImpl(sceneRouteBean, modelTypeEnum, (MainModelRouteBean) formRouteBean);
            }
            return new CheckDBORMImpl(sceneRouteBean, modelTypeEnum, (MainModelRouteBean) formRouteBean);
        } else {
            // Any other route type gets a null route, so the first operation that reads the route
            // throws from getFormRouteBean.
            return new CheckDBORMImpl(sceneRouteBean, modelTypeEnum, null);
        }
    }

    /***
    * 加载集合信息
    * @param queryParam 查询参数信息
    */
    DynamicObjectCollection load(CheckBizModelQueryParam queryParam);

    /***
     * 查询数据集合
     * @param queryParam 查询参数信息
     */
    DataSet queryDataSet(CheckBizModelQueryParam queryParam);

    /**
     * 插入数据源数据
     * @param multParam 批量数据加载器
     * @param rows 插入数据
     */
    EPDMDataResponse<List<Map<String, Object>>> insert(CheckBizModelMultParam multParam, Collection<DynamicObject> rows);

    /***
     * 更新DB数据
     * @param multParam 批量数据加载器
     * @param rows 更新的数据
     */
    EPDMDataResponse<List<Map<String, Object>>> update(CheckBizModelMultParam multParam, Collection<DynamicObject> rows);

    /***
     * 更新DB数据
     * @param multParam 批量数据加载器
     * @param params 更新的数据（数据，过滤条件）
     */
    EPDMDataResponse<Map<String, Object>> update(CheckBizModelMultParam multParam, List<Pair<Map<String, Object>, QFilter>> params);

    /***
     * 更新DB数据
     * @param multParam 批量数据加载器
     * @param fieldValues 更新的数据
     * @param qFilter 过滤条件
     */
    default EPDMDataResponse<Map<String, Object>> update(CheckBizModelMultParam multParam, Map<String, Object> fieldValues, QFilter qFilter) {
        // Wraps the values and filter as a single pair, so this takes the same path as a
        // one-element batch.
        return update(multParam, Collections.singletonList(Pair.onePair(fieldValues, qFilter)));
    }

    /***
     * 删除DB数据
     * @param multParam 批量数据加载器
     * @param filters 删除的过滤条件信息
     */
    EPDMDataResponse<Map<String, Object>> delete(CheckBizModelMultParam multParam, List<EPDMFilter> filters);

    /***
     * 统计总行数
     * @param filters 查询过滤条件
     */
    int count(List<QFilter> filters);

    /**
     * True when at least one row matches the filters.
     */
    boolean exists(List<QFilter> qFilters);
}
