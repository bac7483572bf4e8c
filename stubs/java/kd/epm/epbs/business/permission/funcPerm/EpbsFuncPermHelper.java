// Stand-in for the base-services module's function-permission helper.
package kd.epm.epbs.business.permission.funcPerm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.ModelUserTypeEnum;

public class EpbsFuncPermHelper {

    /** Grants the role (found by number) to every model admin of the app (appnums holding ",<app>,"), user or user
     *  group, that does not hold it yet. */
    public static void upgradeModelRolePermItem(AppTypeEnum app, String roleNumber) {
        DynamicObject role = QueryServiceHelper.queryOne("perm_role", "id", new QFilter("number", "=", roleNumber).toArray());
        if (role == null) {
            return;
        }
        Object roleId = role.get("id");
        List<DynamicObject> grants = new ArrayList<>();
        for (DynamicObject admin : QueryServiceHelper.query("epbs_model_admin", "user,usertype",
                new QFilter("appnums", "like", "%," + app.getAppNum() + ",%").toArray())) {
            boolean user = ModelUserTypeEnum.USER.getType().equals(admin.get("usertype"));
            String entity = user ? "perm_userrole" : "perm_usrgrprole";
            String holder = user ? "user" : "usergroup";
            QFilter has = new QFilter(holder, "=", admin.get("user")).and("role", "=", roleId);
            if (!QueryServiceHelper.exists(entity, has.toArray()) && grants.stream().noneMatch(g -> g.getDataEntityType().getName().equals(entity)
                    && g.get(holder).equals(admin.get("user")))) {
                DynamicObject grant = BusinessDataServiceHelper.newDynamicObject(entity);
                grant.set(holder, admin.get("user"));
                grant.set("role", roleId);
                grants.add(grant);
            }
        }
        SaveServiceHelper.save(grants.toArray(new DynamicObject[0]));
    }
}
