// The host's part: boots the stand-in platform, makes a little input through the platform's own calls and runs the
// project's admin-permission upgrade through IUpgrade.excute(), as the host's upgrade service does.
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.IUpgrade;
import kd.epm.epbs.common.enums.ModelUserTypeEnum;

public class UpgradeExample {
    static final long MODEL = 1955984159998495744L;
    static final String ADMIN_ROLE = "4KRWH/NGY98+";

    public static void main(String[] args) throws Exception {
        RequestContext.get().setCurrUserId(1001L);
        RequestContext.get().setTenantId("demo");
        DB.reset();
        // Users 1001 and 1002 and user group 3001 hold the admin role; 1002 already administers the model.
        save("perm_role", "id", ADMIN_ROLE, "number", "epm_admin");
        save("perm_role", "id", "ROLE2", "number", "5BOD6TU2N5MY");
        save("epbs_model", "id", MODEL, "number", "M1", "name", "Model 1");
        save("perm_userrole", "user", 1001L, "role", ADMIN_ROLE);
        save("perm_userrole", "user", 1002L, "role", ADMIN_ROLE);
        DB.execute(DBRoute.basedata, "insert into t_perm_usrgrprole (fid, fusrgrpid, froleid) values (?, ?, ?)",
                new Object[]{ID.genLongId(), 3001L, ADMIN_ROLE});
        save("epbs_model_admin", "model", MODEL, "user", 1002L, "usertype", ModelUserTypeEnum.USER.getType(), "appnums", ",epdm,");

        IUpgrade upgrade = (IUpgrade) Class.forName("kd.epm.epdm.business.upgrade.EpdmAdminPermUpgrade").getDeclaredConstructor().newInstance();
        System.out.println("upgrade result: " + upgrade.excute());
        for (DynamicObject row : QueryServiceHelper.query("epbs_model_admin", "id,user,usertype,type,admintype,appnums",
                new QFilter("model", "=", MODEL).toArray(), "id")) {
            System.out.println("admin: user " + row.get("user") + ", usertype " + row.get("usertype") + ", type " + row.get("type")
                    + ", admintype " + row.get("admintype") + ", appnums " + row.get("appnums"));
        }
    }

    static void save(String entity, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
    }
}
