/*
 * Computes balances for one plan and one period, one organization at a time, and tracks the
 * compute logs it opens. getOrgInfos builds the organization list once and gives each organization
 * a fresh log id. commitComputeOrg writes that log and records the id, so stopCompute can later
 * end logs that are still waiting. computeOrg folds the organization's voucher rows into opening
 * and current amounts per account and currency pair. It then replaces that organization's earlier
 * computed balances in one transaction.
 */
package kd.epm.epdm.business.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPMDBalanceConstant;

/**
 * 余额计算服务：一个方案一个期间，按组织从凭证行计算余额
 */
public class BalanceComputeService {

    /** 凭证行金额字段：原币借、贷，本位币借、贷 */
    private static final String[] VOUCHER_AMOUNTS = {"debitori", "creditori", "debitlocal", "creditlocal"};

    protected final BalanceComputeContext context;
    private Map<String, BalanceComputeOrgBean> orgInfos;
    /**
     * Keeps insertion order and holds no duplicates; stopCompute sees only ids that went through
     * commitComputeOrg.
     */
    private final Set<Long> committedLogIds = new LinkedHashSet<>(16);

    public BalanceComputeService(BalanceComputeContext context) {
        this.context = context;
    }

    /**
     * 组织编码 -> 待计算组织（各带一个新日志id）
     */
    public Map<String, BalanceComputeOrgBean> getOrgInfos() {
        // Built on first use and then cached, so later calls return the same beans and log ids;
        // later changes to the context's organizations are not seen.
        if (orgInfos == null) {
            orgInfos = new LinkedHashMap<>(context.getOrgIdNumbers().size());
            // Keyed by organization number; if two ids share a number, the later one replaces the
            // earlier.
            context.getOrgIdNumbers().forEach((id, number) -> orgInfos.put(number, new BalanceComputeOrgBean(ID.genLongId(), id, number, context)));
        }
        return orgInfos;
    }

    /**
     * 提交组织计算：写入待计算日志
     */
    public void commitComputeOrg(String orgNumber) {
        // orgNumber must be a key of getOrgInfos.
        BalanceComputeOrgBean orgBean = getOrgInfos().get(orgNumber);
        BalanceComputeHelper.createLog(orgBean);
        committedLogIds.add(orgBean.getLogId());
    }

    /**
     * 停止计算：已提交但尚未开始的组织记为已停止
     */
    public void stopCompute() {
        String stopped = ResManager.loadKDString("计算已停止。", "BalanceComputeService_1", "epm-epml-business", new Object[0]);
        for (Long logId : committedLogIds) {
            // Only logs whose cached status is still A are ended as D with the stop message; all
            // others are left as they are.
            if (EPMDBalanceConstant.ComputeStatus.A.getCode().equals(BalanceComputeHelper.getLogStatusCache(logId))) {
                BalanceComputeHelper.endLog(logId, EPMDBalanceConstant.ComputeStatus.D, stopped, 0);
            }
        }
    }

    /**
     * 计算组织在期间的余额：期初为此前各期借减贷，本期为当期借、贷发生额，期末=期初+借-贷；
     * 按科目、币种、本位币汇总，替换该组织该期间此前计算的余额，返回写入行数
     */
    public int computeOrg(BalanceComputeOrgBean orgBean) {
        String period = context.getPeriod().getString("number");
        String org = orgBean.getOrgNumber();
        // The key is (account, currency, base currency). The six slots hold opening original and
        // opening local, then current debit original, credit original, debit local and credit
        // local.
        Map<List<String>, BigDecimal[]> sums = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(BalanceComputeHelper.VOUCHER, "periodrow,account,currencystr,basecurrency,"
                + String.join(",", VOUCHER_AMOUNTS), new QFilter("orgrow", "=", org).toArray(), "periodrow")) {
            String rowPeriod = row.getString("periodrow");
            // Periods compare as strings: with target "003", rows of "001" and "003" count and
            // "004" is skipped. Rows with no period are skipped too.
            if (rowPeriod == null || rowPeriod.compareTo(period) > 0) {
                continue;
            }
            BigDecimal[] s = sums.computeIfAbsent(Arrays.asList(row.getString("account"), row.getString("currencystr"), row.getString("basecurrency")),
                    k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
            BigDecimal[] amounts = new BigDecimal[VOUCHER_AMOUNTS.length];
            for (int i = 0; i < amounts.length; i++) {
                BigDecimal v = row.getBigDecimal(VOUCHER_AMOUNTS[i]);
                amounts[i] = v == null ? BigDecimal.ZERO : v;
            }
            // Current-period rows add to slots 2 to 5 in VOUCHER_AMOUNTS order. Earlier rows move
            // only the opening, so debit 100 and credit 30 in an earlier period give opening
            // original 70.
            if (period.equals(rowPeriod)) {
                for (int i = 0; i < amounts.length; i++) {
                    s[2 + i] = s[2 + i].add(amounts[i]);
                }
            } else {
                s[0] = s[0].add(amounts[0]).subtract(amounts[1]);
                s[1] = s[1].add(amounts[2]).subtract(amounts[3]);
            }
        }
        Set<String> currencies = new HashSet<>(8);
        sums.keySet().forEach(k -> {
            currencies.add(k.get(1));
            currencies.add(k.get(2));
        });
        Map<String, DynamicObject> currencyMap = new HashMap<>(8);
        for (DynamicObject cur : BusinessDataServiceHelper.load("bd_currency", "id,number", new QFilter("number", "in", currencies).toArray())) {
            currencyMap.put(cur.getString("number"), cur);
        }
        String sourceType = EPMDBalanceConstant.SourceType.COMPUTE.getCode();
        String batchNo = String.valueOf(context.getProgress());
        Date now = new Date();
        List<DynamicObject> balances = new ArrayList<>(sums.size());
        sums.forEach((k, s) -> {
            // A key whose six amounts are all zero writes no row and is left out of the returned
            // count.
            if (Arrays.stream(s).allMatch(v -> v.signum() == 0)) {
                return;
            }
            DynamicObject bal = BusinessDataServiceHelper.newDynamicObject(BalanceComputeHelper.BALANCE);
            bal.set("sourcetype", sourceType);
            bal.set("entity", org);
            bal.set("period", period);
            bal.set("account", k.get(0));
            bal.set("currencystr", k.get(1));
            bal.set("basecurrencystr", k.get(2));
            bal.set("currency", currencyMap.get(k.get(1)));
            bal.set("basecurrency", currencyMap.get(k.get(2)));
            bal.set("beginori", s[0]);
            bal.set("beginlocal", s[1]);
            bal.set("debitori", s[2]);
            bal.set("creditori", s[3]);
            bal.set("debitlocal", s[4]);
            bal.set("creditlocal", s[5]);
            // With opening 70, debit 50 and credit 20, the closing original is 100; the local side
            // follows the same rule.
            bal.set("endori", s[0].add(s[2]).subtract(s[3]));
            bal.set("endlocal", s[1].add(s[4]).subtract(s[5]));
            bal.set("batchno", batchNo);
            bal.set("modifytime", now);
            balances.add(bal);
        });
        // Delete and save share a new transaction, so the organization's earlier COMPUTE rows for
        // this period are replaced as one unit. A runtime failure rolls both back and is rethrown.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DeleteServiceHelper.delete(BalanceComputeHelper.BALANCE, new QFilter[]{new QFilter("entity", "=", org),
                        new QFilter("period", "=", period), new QFilter("sourcetype", "=", sourceType)});
                // When there is nothing to write, the delete still runs and clears the period's
                // earlier computed rows.
                if (!balances.isEmpty()) {
                    SaveServiceHelper.save(balances.toArray(new DynamicObject[0]));
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return balances.size();
    }
}
