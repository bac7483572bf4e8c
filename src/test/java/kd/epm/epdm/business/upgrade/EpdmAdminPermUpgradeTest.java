/*
 * Tests an upgrade that turns holders of the role numbered "admin" into model admins of MODEL and
 * grants them a second role. The role can be held directly, as users 11 and 12 are, or through a
 * user group, as group 21 is. Each test seeds the same data. User 13 holds another role, and user
 * 12 is already an admin with its own appnums. The tests then read back the admin rows of MODEL
 * and the role-grant tables.
 */
package kd.epm.epdm.business.upgrade;

import static kd.epm.epdm.business.TestSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.IUpgrade;
import kd.epm.epbs.common.enums.BizAdminTypeEnum;
import kd.epm.epbs.common.enums.ModelAdminTypeEnum;
import kd.epm.epbs.common.enums.ModelUserTypeEnum;

class EpdmAdminPermUpgradeTest {
    /**
     * Model whose admin rows admins() reads; the admin row seeded for user 12 belongs to it as
     * well.
     */
    private static final long MODEL = 1955984159998495744L;
    /**
     * Id of the role seeded with number "admin". Users 11 and 12 and group 21 hold it; user 13
     * holds another role, and the count of three admins shows user 13 is left out.
     */
    private static final String ADMIN_ROLE = "4KRWH/NGY98+";

    @BeforeEach
    void seed() {
        // Each test starts from a reset database, so rows the upgrade added in an earlier test
        // cannot change the counts.
        DB.reset();
        save("perm_role", "id", ADMIN_ROLE, "number", "admin");
        save("perm_userrole", "user", 11L, "role", ADMIN_ROLE);
        save("perm_userrole", "user", 12L, "role", ADMIN_ROLE);
        save("perm_userrole", "user", 13L, "role", "OTHER");
        // The group's grant is written straight into t_perm_usrgrprole, so group 21 becomes an
        // admin only if the upgrade reads group grants as well as perm_userrole.
        DB.execute(DBRoute.basedata, "insert into t_perm_usrgrprole (fid, fusrgrpid, froleid) values (1, 21, ?)", new Object[]{ADMIN_ROLE});
        // User 12 is already an admin with appnums ",old,"; the tests expect this row to stay
        // unchanged and not be doubled.
        save("epbs_model_admin", "model", MODEL, "user", 12L, "usertype", ModelUserTypeEnum.USER.getType(), "appnums", ",old,");
    }

    /**
     * Keys the admin rows of MODEL by user or group id. The size check fails if one id has two
     * rows, which is how duplicates from a repeated run would show.
     */
    private static Map<Long, DynamicObject> admins() {
        DynamicObjectCollection rows = QueryServiceHelper.query("epbs_model_admin", "user,usertype,type,admintype,appnums,creator,createtime",
                new QFilter("model", "=", MODEL).toArray());
        Map<Long, DynamicObject> byUser = new HashMap<>();
        rows.forEach(r -> byUser.put(r.getLong("user"), r));
        assertEquals(rows.size(), byUser.size());
        return byUser;
    }

    @Test
    void addsTheMissingAdminsOnce() {
        IUpgrade upgrade = new EpdmAdminPermUpgrade();
        assertTrue(upgrade.excute().isSuccess());

        Map<Long, DynamicObject> admins = admins();
        // Three rows: the existing one for 12, plus new rows for 11 and 21.
        assertEquals(3, admins.size());
        assertEquals(",old,", admins.get(12L).getString("appnums"));
        for (long user : new long[]{11L, 21L}) {
            DynamicObject row = admins.get(user);
            // 11 gets its grant through perm_userrole, so it is expected as USER; 21 gets it
            // through the group table, so it is expected as USERGROUP.
            ModelUserTypeEnum userType = user == 11L ? ModelUserTypeEnum.USER : ModelUserTypeEnum.USERGROUP;
            assertEquals(userType.getType(), row.get("usertype"));
            assertEquals(ModelAdminTypeEnum.MANAGER.getType(), row.get("type"));
            assertEquals(BizAdminTypeEnum.EPBS_APPTYPE.getValue(), row.get("admintype"));
            assertEquals(",epdm,", row.get("appnums"));
            // New rows are expected to carry creator 0 and a set createtime.
            assertEquals(0L, row.getLong("creator"));
            assertNotNull(row.get("createtime"));
        }

        // A second run must also succeed and add nothing, so the upgrade can be run again without
        // harm.
        assertTrue(upgrade.excute().isSuccess());
        assertEquals(3, admins().size());
    }

    @Test
    void grantsTheAdminPermissionRoleToTheNewAdmins() {
        // Seeds a second role; the assertions look for its id, PERMROLE, in the grant tables.
        save("perm_role", "id", "PERMROLE", "number", "5BOD6TU2N5MY");
        assertTrue(new EpdmAdminPermUpgrade().excute().isSuccess());

        // The grant goes to the user table for user 11 and to the group table for group 21. User
        // 12, who was already an admin, is not checked.
        assertTrue(QueryServiceHelper.exists("perm_userrole", new QFilter("user", "=", 11L).and("role", "=", "PERMROLE").toArray()));
        assertTrue(QueryServiceHelper.exists("perm_usrgrprole", new QFilter("usergroup", "=", 21L).and("role", "=", "PERMROLE").toArray()));
    }
}
