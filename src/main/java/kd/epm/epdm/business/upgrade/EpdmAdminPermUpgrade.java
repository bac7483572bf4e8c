/*
 * Makes the users and user groups that hold one fixed role into model administrators of one fixed
 * model, then refreshes role permission items for the EPDM app. excute reads user ids from
 * t_perm_userrole and group ids from t_perm_usrgrprole, loads the epbs_model_admin rows already
 * stored for those ids on the model, builds new rows through create, saves them and calls
 * EpbsFuncPermHelper. If both role queries return no ids, nothing is written and an empty result
 * is returned.
 */
package kd.epm.epdm.business.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.permission.funcPerm.EpbsFuncPermHelper;
import kd.epm.epbs.common.IUpgrade;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizAdminTypeEnum;
import kd.epm.epbs.common.enums.ModelAdminTypeEnum;
import kd.epm.epbs.common.enums.ModelUserTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;

public class EpdmAdminPermUpgrade implements IUpgrade {
    @Override
    public EpbsOperationResult excute() {
        String roleId = "4KRWH/NGY98+";
        Object[] params = {roleId};

        String sql;
        //从perm_userrole,查找出管理员
        sql = "select fuserid from t_perm_userrole where froleid=?";

        List<Long> userIds = new ArrayList<>(10);

        // The try-with-resources closes the DataSet even if reading a row throws, and each row's
        // fuserid is appended to userIds.
        try (DataSet dataSet = DB.queryDataSet("queryuserroleperm", DBRoute.basedata, sql, params)){
            dataSet.forEachRemaining(row -> userIds.add(row.getLong("fuserid")));
        }

        sql = "select fusrgrpid from t_perm_usrgrprole where froleid=?;";
        params = new Object[]{roleId};
        List<Long> usergroup = new ArrayList<>(10);
        try (DataSet dataSet = DB.queryDataSet("queryusgrproleperm", DBRoute.basedata, sql, params)){
            dataSet.forEachRemaining(row -> usergroup.add(row.getLong("fusrgrpid")));
        }

        Long modelId = 1955984159998495744L;

        // 1. 查出现有管理员 - 3. 追加新增管理员
        if (CollectionUtils.isNotEmpty(userIds) || CollectionUtils.isNotEmpty(usergroup)){
            QFilter qFilter = new QFilter("model", "=", modelId);
            ArrayList<Long> qid = new ArrayList<>(userIds.size()+usergroup.size());
            qid.addAll(usergroup);
            qid.addAll(userIds);
            // Group ids and user ids go into one "in" list, so an existing row matches by id
            // alone, and each row's usertype then picks the list it is checked against.
            qFilter.and("user", "in", qid);
            DynamicObjectCollection dys = QueryServiceHelper.query("epbs_model_admin", "id,user,usertype,appnums", qFilter.toArray());
            dys.forEach(dy -> {
                // 从userIds，usergroups里删掉
                if (ModelUserTypeEnum.USER.getType().equals(dy.get("usertype"))) {
                    userIds.remove(dy.getLong("user"));
                } else {
                    usergroup.remove(dy.getLong("user"));
                }
            });

            // 2. 新增管理员（只新增不存在的）
            List<DynamicObject> adds = new ArrayList<>(10);
            // Users are added before groups, and every new row gets the USER or USERGROUP type
            // that matches the list it came from.
            userIds.forEach(id -> adds.add(create(modelId, id, ModelUserTypeEnum.USER, BizAdminTypeEnum.EPBS_APPTYPE)));
            usergroup.forEach(id -> adds.add(create(modelId, id, ModelUserTypeEnum.USERGROUP, BizAdminTypeEnum.EPBS_APPTYPE)));

            // 4. 保存
            SaveServiceHelper.save(adds.toArray(new DynamicObject[0]));

            String roleNumber = "5BOD6TU2N5MY";

            //进行用户的权限更新
            EpbsFuncPermHelper.upgradeModelRolePermItem(AppTypeEnum.EPDM, roleNumber);
        }
        return new EpbsOperationResult();
    }

    /**
     * Builds an unsaved epbs_model_admin record with the MANAGER type, so the caller must save it.
     */
    protected DynamicObject create(Long modelId, Long userId, ModelUserTypeEnum userTypeEnum, BizAdminTypeEnum adminTypeEnum){
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("epbs_model_admin");
        dy.set("usertype", userTypeEnum.getType());
        dy.set("user", userId);
        dy.set("model", modelId);
        dy.set("type", ModelAdminTypeEnum.MANAGER.getType());
        dy.set("admintype", adminTypeEnum.getValue());
        // The creator is set to 0L and the create time comes from the server clock, not from a
        // user.
        dy.set("creator", 0L);
        dy.set("createtime", TimeServiceHelper.now());
        // The app number is wrapped in commas on both sides, as in ",epdm,".
        dy.set("appnums", ",epdm,");
        return dy;
    }

}
