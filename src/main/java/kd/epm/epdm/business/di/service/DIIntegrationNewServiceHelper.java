/*
 * Runs integration for one scheme execution and handles single batch messages. execute marks the
 * execution record as collecting, builds the scheme's service by reflection, runs beforeExecute
 * and then execute, and finally writes success or failure, timing, clear-scope and error text and
 * the insert count to the record. executeBatch rebuilds a context from a serialized message and
 * runs one batch as output or as matching; if that fails it marks the batch row failed directly in
 * the database. Errors thrown inside the service calls are logged and recorded rather than
 * rethrown.
 */
package kd.epm.epdm.business.di.service;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epdm.business.di.ctx.DIContextParam;
import kd.epm.epdm.business.di.ctx.DIIIntegrateContext;
import kd.epm.epdm.business.di.ctx.DIIntegrateContext;
import kd.epm.epdm.business.di.ctx.MappingContext;
import kd.epm.epdm.business.di.enums.CollectStatusEnum;
import kd.epm.epdm.business.di.enums.DIBatchEnum;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

/**
 * 集成执行：运行方案的集成服务，结果记入执行记录(epdm_dischemeexecuterec)；分批消息的处理
 */
public class DIIntegrationNewServiceHelper {
    private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(DIIntegrationNewServiceHelper.class);

    private DIIntegrationNewServiceHelper() {
    }

    public static void execute(DIIIntegrateContext ctx) {
        Long exeId = ctx.getCustomParam(DIContextParam.EXEID);
        // The record is marked collecting before any work starts; only its status changes here,
        // and end time, log and count are left alone.
        updateRecord(exeId, CollectStatusEnum.COLLECTING, null, null);
        CollectStatusEnum status = CollectStatusEnum.SUCCESS;
        String error = null;
        try {
            // The import primary key is put on the context before the service is created.
            ctx.putCustomParam("primaryKey", DIIntegrationUtil.getImportPrimaryKey(ctx.getSchema().p2));
            AbstractDIIntegrateService service = newService(ctx);
            service.beforeExecute();
            service.execute();
        } catch (Throwable e) {
            log.error("integrate scheme " + ctx.getSchema().p2 + " failed", e);
            status = CollectStatusEnum.FAIL;
            // Reflective construction wraps constructor exceptions in InvocationTargetException,
            // so the cause is unwrapped first to report the real failure, limited to 30.
            error = ThrowableHelper.generateFirstThreadCauseMessageInfo(unwrap(e), 30);
        }
        String spend = ctx.getCustomParam("spendTimeMessage");
        // The log is the spend time, then the clear scope, then the error, each on its own line;
        // with no spend time and only an error it starts with a newline followed by the error.
        StringBuilder msg = new StringBuilder(spend == null ? "" : spend);
        String clearScope = ctx.getCustomParam("clearDataScope");
        if (clearScope != null) {
            msg.append('\n').append(clearScope);
        }
        if (error != null) {
            msg.append('\n').append(error);
        }
        // A missing insert count is stored as 0 by updateRecord.
        updateRecord(exeId, status, msg.toString(), ctx.getCustomParam(DIContextParam.INSERTOLAP_COUNT));
    }

    /**
     * 处理一批分发的消息（contentMap 上下文，paramMap 批次参数），batchType 为 output 时输出，否则匹配
     */
    @SuppressWarnings("unchecked")
    public static void executeBatch(String message) {
        // The message is a serialized map holding contentMap and paramMap; a missing map or a
        // value of the wrong type fails before the try block, so no batch row is marked failed.
        Map<String, Map<String, Object>> mq = (Map<String, Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(message);
        Map<String, Object> c = mq.get("contentMap");
        Map<String, Object> p = mq.get("paramMap");
        Long exeId = (Long) p.get(DIContextParam.EXEID);
        String mark = (String) p.get("mark");
        // batchNumber has to be present, because unboxing a null Integer throws
        // NullPointerException here.
        int batchNumber = (Integer) p.get("batchNumber");
        try {
            Long schemeId = (Long) c.get("schemeId");
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "epdm_discheme");
            // The context takes the service class from the first entry MappingContext picks for
            // the freshly loaded scheme.
            DIIntegrateContext ctx = new DIIntegrateContext(Pair.onePair((Long) c.get("modelId"), (String) c.get("modelName")),
                    Pair.onePair((Long) c.get("busModelId"), (String) c.get("busModelName")), Pair.onePair(schemeId, (String) c.get("schemeName")),
                    (Map<String, List<String>>) c.get("org"), (Map<String, List<String>>) c.get("year"), (Map<String, List<String>>) c.get("period"),
                    new MappingContext(scheme).getDIIntegrateService().get(0), (String) c.get("app"), (String) c.get("batNo"));
            ctx.putCustomParam("singlemetric", p.get("singlemetric"));
            ctx.putCustomParam("textfield", p.get("textfield"));
            ctx.putCustomParam(DIContextParam.EXEID, exeId);
            // The insert count starts at 0 for this batch.
            ctx.putCustomParam(DIContextParam.INSERTOLAP_COUNT, 0);
            // The primary key is derived from the scheme name in the message, just as execute
            // derives it from the context's scheme pair.
            ctx.putCustomParam("primaryKey", DIIntegrationUtil.getImportPrimaryKey((String) c.get("schemeName")));
            AbstractDIIntegrateService service = newService(ctx);
            // offset is unboxed inside the try block, so a missing offset marks the batch failed
            // instead of escaping.
            int offset = (Integer) p.get("offset");
            // Any batchType other than "output", including null, runs matching through dohand;
            // convertTable is only passed on for output.
            if ("output".equals(p.get("batchType"))) {
                service.doOutput(offset, mark, batchNumber, (String) p.get("convertTable"));
            } else {
                service.dohand(offset, mark, batchNumber);
            }
        } catch (Throwable e) {
            // 服务未能建立时批次仍为开始状态，置为失败以结束等待
            log.error("integrate batch " + mark + "-" + batchNumber + " failed", e);
            // Only the row matching the execution id, mark and batch number is updated; if none
            // matches, nothing changes.
            DB.execute(new DBRoute("epm.epdm"), "update t_epdm_dibatchstatus set fstatus = ?, fmsg = ? where fexecuteid = ? and fmark = ? and fbatchnumber = ?",
                    new Object[]{DIBatchEnum.FAIL.getCode(), ThrowableHelper.generateFirstThreadCauseMessageInfo(unwrap(e), 30), exeId, mark, batchNumber});
        }
    }

    private static AbstractDIIntegrateService newService(DIIIntegrateContext ctx) throws ReflectiveOperationException {
        // Needs a public constructor taking DIIIntegrateContext, since getConstructor finds public
        // constructors only and throws NoSuchMethodException otherwise.
        return ctx.getServiceClass().getConstructor(DIIIntegrateContext.class).newInstance(ctx);
    }

    private static Throwable unwrap(Throwable e) {
        // Unwraps one level, and only when a cause exists; every other throwable is returned as it
        // is.
        return e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
    }

    private static void updateRecord(Long exeId, CollectStatusEnum status, String msg, Integer count) {
        DynamicObject rec = BusinessDataServiceHelper.loadSingle(exeId, "epdm_dischemeexecuterec");
        // When no record is loaded, the update is skipped and nothing is thrown.
        if (rec == null) {
            return;
        }
        rec.set("collectstatus", status.getValue());
        // End time, log and count are written only for SUCCESS or FAIL, never while the status is
        // COLLECTING.
        if (status != CollectStatusEnum.COLLECTING) {
            rec.set("endtime", new Date());
            rec.set("log", msg);
            rec.set("datacount", count == null ? 0 : count);
        }
        SaveServiceHelper.save(new DynamicObject[]{rec});
    }
}
