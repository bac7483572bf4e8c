// Stand-in for the base-services function permission of the data platform: admins are the users listed in
// epbs_model_admin (usertype user) whose appnums hold ",epdm,".
package kd.epm.epbs.business.permission.funcPerm;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.ModelUserTypeEnum;

public class EpdmFuncPermHelper {

    public static boolean hasEpdmAdminPerm() {
        return QueryServiceHelper.exists("epbs_model_admin", new QFilter("user", "=", RequestContext.get().getCurrUserId())
                .and("usertype", "=", ModelUserTypeEnum.USER.getType())
                .and("appnums", "like", "%," + AppTypeEnum.EPDM.getAppNum() + ",%").toArray());
    }
}
