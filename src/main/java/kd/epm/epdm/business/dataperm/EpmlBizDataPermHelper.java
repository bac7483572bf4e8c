/*
 * Builds an EpmlPermContext from a scene, an entity and a permission type, then passes it to
 * BizDataPermHelper to get permitted ids or a single QFilter. The overloads differ only in
 * permission type (read-write, read-only, write or manage) and in whether a candidate id
 * collection is passed; the shorter forms pass null. getOrgIds walks the write permission values
 * of permission sets matching epml_effarc_plan. For each value whose first member matches the
 * scheme, it hands the second member to a consumer.
 */
package kd.epm.epdm.business.dataperm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Consumer;

import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.permission.bean.PermCollectionResult;
import kd.epm.epbs.business.permission.bean.PermCustomResult;
import kd.epm.epbs.business.permission.bean.PermQfilterResult;
import kd.epm.epbs.business.permission.data.context.BizDataPerm2CreatorHandler;
import kd.epm.epbs.business.permission.data.helper.BizDataPermHelper;
import kd.epm.epbs.business.permission.data.helper.DataPermCacheHelper;
import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;
import kd.epm.epbs.common.cache.permset.bean.DataPermTreeItem;
import kd.epm.epbs.common.cache.permset.bean.DataPermValueItem;
import kd.epm.epbs.common.cache.permset.bean.MatchPermSetItem;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.dataperm.context.EpmlPermContext;

/**
 * 数据权限帮助类
 */
public class EpmlBizDataPermHelper {



    public static PermCollectionResult getIds2ReadWrite(Long sceneId, String entityNumber) {
        return getIds2ReadWrite(sceneId, entityNumber, null);
    }
    public static PermCollectionResult getIds2ReadWrite(Long sceneId, String entityNumber, Collection<Long> ids){
        return BizDataPermHelper.getBizIds(createContext(sceneId, entityNumber, DataPermTypeEnum.READ_WRITE), ids);
    }

    public static PermCollectionResult getIds2OnlyRead(Long sceneId, String entityNumber, Collection<Long> ids) {
        return BizDataPermHelper.getBizIds(createContext(sceneId, entityNumber, DataPermTypeEnum.ONLY_READ), ids);
    }
    public static PermCollectionResult getIds2OnlyRead(Long sceneId, String entityNumber){
        return getIds2OnlyRead(sceneId, entityNumber, null);
    }

    public static PermCollectionResult getIds2OnlyWrite(Long sceneId, String entityNumber){
        return  getIds2OnlyWrite(sceneId, entityNumber, null);
    }
    public static PermCollectionResult getIds2OnlyWrite(Long sceneId, String entityNumber, Collection<Long> ids){
        return BizDataPermHelper.getBizIds(createContext(sceneId, entityNumber, DataPermTypeEnum.WRITE), ids);
    }
    public static PermCollectionResult getIds2Manager(Long sceneId, String entityNumber){
        return getIds2Manager(sceneId, entityNumber, null);
    }
    public static PermCollectionResult getIds2Manager(Long sceneId, String entityNumber, Collection<Long> ids){
        return BizDataPermHelper.getBizIds(createContext(sceneId, entityNumber, DataPermTypeEnum.MANAGE), ids);
    }

    private static EpmlPermContext createContext(Long sceneId, String entityNumber, DataPermTypeEnum dataPermTypeEnum) {
        // Without a scene id the context is built from the permission type alone; otherwise the
        // scene and entity are passed too. The entity number is set as the business number in both
        // cases.
        final EpmlPermContext epmlPermContext = IDUtils.isNull(sceneId) ? new EpmlPermContext(dataPermTypeEnum)
                :new EpmlPermContext(sceneId, entityNumber, dataPermTypeEnum);
        epmlPermContext.setBizNum(entityNumber);
        final String creatorField = getCreatorField(entityNumber);
        // Only entities with a known creator field get one; the cast expects the context's
        // business handler to be a BizDataPerm2CreatorHandler.
        if(StringUtils.isNotEmpty(creatorField)){
            final BizDataPerm2CreatorHandler bizHandler =(BizDataPerm2CreatorHandler) epmlPermContext.getBizHandler();
            bizHandler.setCreatorField(creatorField);
        }
        return epmlPermContext;
    }

    private static String getCreatorField(String entityNumber) {
        // Only epml_checktmpl has a creator field; every other entity returns null, so no creator
        // field is set.
        if("epml_checktmpl".equals(entityNumber))
            return "creater";
        else return null;
    }

    public static PermQfilterResult getQfitler2ReadWrite( Long sceneId, String entityNumber){
        return BizDataPermHelper.getSingleBizQfilter(createContext(sceneId, entityNumber, DataPermTypeEnum.READ_WRITE), null);
    }

    public static PermQfilterResult getQfitler2Manager(Long sceneId, String entityNumber){
        return BizDataPermHelper.getSingleBizQfilter(createContext(sceneId, entityNumber, DataPermTypeEnum.MANAGE), null);
    }
    /**
     * 获取参与编制的组织
     * @param schemeId 方案ID
     * @return 有权限的组织
     */
    public static PermCustomResult<Collection<DataPermMemItem>> getOrgIds(Long schemeId){
        final ArrayList<DataPermMemItem> res = new ArrayList<>(10);
        // The consumer appends each matched organization to res, which is the same list wrapped in
        // the result.
        return getOrgIds(schemeId, e -> res.add(e), res);
    }
    /**数据权限
     * @param schemeId 方案ID
     * @param consumer 组织成员处理
     * @param res 结果
     * @return 权限结果
     * @param <T> 结果类型
     */
    public static <T> PermCustomResult<T> getOrgIds(Long schemeId, Consumer<DataPermMemItem> consumer, T res){
        final EpmlPermContext _ctx = new EpmlPermContext(DataPermTypeEnum.READ_WRITE);
        // Admins get a result built from true and null, the same as when no permission set matches
        // the plan entity.
        if (_ctx.isAdmin()) {
            return new PermCustomResult(true, null);
        }
        // 取功能权限套对应的数据权限
        final Collection<MatchPermSetItem> permDimItems = _ctx.getAuthSetCache().hitBiz("epml_effarc_plan");
        if (CollectionUtils.isEmpty(permDimItems)) {
            return new PermCustomResult(true, null);
        }
        DataPermCacheHelper.hitDataPerm(_ctx, permDimItems, (permDimItem, dataPermTreeItems) -> {
            for (DataPermTreeItem dataPermTreeItem : dataPermTreeItems) {
                for (DataPermValueItem item : dataPermTreeItem.getWrite()) {
                    // Each write value is read as a pair of members: index 0 is compared with the
                    // scheme id, and index 1 is the organization passed to the consumer.
                    if (schemeId.equals(item.getMembs()[0].getMemId())) {
                        consumer.accept(item.getMembs()[1]);
                    }
                }
            }
            return true;
        });
        // Wraps res, which the consumer has filled by this point.
        return new PermCustomResult(res);
    }

}
