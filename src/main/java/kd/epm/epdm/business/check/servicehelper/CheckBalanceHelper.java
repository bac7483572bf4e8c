package kd.epm.epdm.business.check.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 余额对账
 */
public class CheckBalanceHelper {

    /** 余额金额列：期初、本期借贷、期末，各含原币(ori)与本位币(local) */
    public static final List<String> balanceAmountFields = Collections.unmodifiableList(Arrays.asList(
            "fbeginori", "fbeginlocal", "fdebitori", "fcreditori", "fdebitlocal", "fcreditlocal", "fendori", "fendlocal"));
}
