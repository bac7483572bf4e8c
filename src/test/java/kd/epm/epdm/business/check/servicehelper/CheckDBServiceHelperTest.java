package kd.epm.epdm.business.check.servicehelper;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelMultParam;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelQueryParam;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

class CheckDBServiceHelperTest {
    private static final CheckMainModelTypeEnum BAL = CheckMainModelTypeEnum.BALANCE;

    @BeforeEach
    void boot() {
        DB.reset();
    }

    @Test
    void dbModeWritesAndReadsTheModelTable() {
        long scene = CheckSeed.scene("model");
        CheckBizModelMultParam mult = new CheckBizModelMultParam(scene, BAL);
        assertTrue(CheckDBServiceHelper.insert(mult, Arrays.asList(CheckSeed.balance("E1", "1001", "10"),
                CheckSeed.balance("E1", "1002", "5"), CheckSeed.balance("E2", "1001", "7"))).isSuccess());
        assertEquals(3, QueryServiceHelper.query("epdm_balance", "id", null).size());

        CheckBizModelQueryParam q = new CheckBizModelQueryParam(scene, BAL);
        q.setFilters(Collections.singletonList(new QFilter("entity", "=", "E1")));
        q.setOrderBy("account desc");
        List<Row> rows = CheckDBServiceHelper.query(q);
        System.out.println(rows);
        DynamicObjectCollection loaded = CheckDBServiceHelper.load(q);
        System.out.println(loaded);
        System.out.println(CheckDBServiceHelper.count(scene, BAL, q.getFilters()));
        System.out.println(CheckDBServiceHelper.exists(scene, BAL, new QFilter("account", "=", "1002")));
        System.out.println(CheckDBServiceHelper.queryPrimaryKeys(scene, BAL, null));
        CheckDBServiceHelper.update(mult, Collections.singletonMap("endlocal", 99), new QFilter("account", "=", "1002"));
        System.out.println(QueryServiceHelper.query("epdm_balance", "account,endlocal", null));
        DynamicObject one = CheckDBServiceHelper.loadSingle(q);
        one.set("endlocal", 1);
        CheckDBServiceHelper.update(mult, Collections.singletonList(one));
        System.out.println(QueryServiceHelper.query("epdm_balance", "id,account,endlocal", null));
        CheckDBServiceHelper.delete(mult, Collections.singletonList(new EPDMFilter("entity", "=", "E2")));
        System.out.println(QueryServiceHelper.query("epdm_balance", "id,account,endlocal,entity", null));
    }
}
