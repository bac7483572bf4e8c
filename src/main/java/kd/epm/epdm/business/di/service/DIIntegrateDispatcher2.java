/*
 * Starts an integration run for an IntegrateEntity. submitTaskDistribute resolves the enabled
 * scheme's id from its number, saves a queued execution record, puts that record's id in the
 * entity's custom params under EXEID, and then calls submitTaskConsume. That method builds a
 * DIIntegrateContext from the entity and the loaded scheme and passes a runner to
 * EpbsThreadPools.runInIntegrateThread. submitTaskConsume reads EXEID from custom params, so when
 * it is called directly the id must already be there.
 */
package kd.epm.epdm.business.di.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.ctx.DIContextParam;
import kd.epm.epdm.business.di.ctx.DIIIntegrateContext;
import kd.epm.epdm.business.di.ctx.DIIntegrateContext;
import kd.epm.epdm.business.di.ctx.MappingContext;
import kd.epm.epdm.business.di.enums.CollectStatusEnum;
import kd.epm.epdm.business.di.enums.ExecuteOperationEnum;

/**
 * 集成处理入口
 *
 */
public class DIIntegrateDispatcher2 {
	protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(DIIntegrateDispatcher2.class);

	private static void execute(DIIIntegrateContext ctx) {
		Runnable runner = () -> {
			DIIntegrationNewServiceHelper.execute(ctx);
		};

		EpbsThreadPools.runInIntegrateThread(runner);
	}

	/**
	 * 记录集成日志
	 */
	private static Long setLogSchemeMapping(IntegrateEntity intEntity) {
		// 任务日志
		DynamicObject dynaObj = BusinessDataServiceHelper.newDynamicObject("epdm_dischemeexecuterec");
		// The id is created before saving so it can be returned to the caller and passed on as
		// EXEID.
		Long id = GlobalIdUtil.genGlobalLongId();
		dynaObj.set("id", id);
		dynaObj.set("model", intEntity.getModel().p1);
		dynaObj.set("busmodel", intEntity.getBusModel().p1);
		dynaObj.set("scheme", intEntity.getScheme().p1);
		dynaObj.set("step", ExecuteOperationEnum.ACTION_COLLECT.getValue());
		// The record starts at the collect step with LINEUP status and no end time.
		dynaObj.set("collectstatus", CollectStatusEnum.LINEUP.getValue());
		dynaObj.set("modifier", RequestContext.get().getCurrUserId());
		dynaObj.set("optime", new Date());
		dynaObj.set("endtime", null);
		dynaObj.set("batno", intEntity.getBatNo());
		dynaObj.set("app", intEntity.getApp());
		SaveServiceHelper.save(new DynamicObject[] { dynaObj });
		return id;
	}

	public static Long submitTaskDistribute(IntegrateEntity intEntity) {

		// 重新将schemeid 获取出来
		rePairScheme(intEntity);
		Long id = DIIntegrateDispatcher2.setLogSchemeMapping(intEntity);
		// submitTaskConsume reads this id back from custom params.
		intEntity.getCustomParams().put(DIContextParam.EXEID, id);
		// 生产
		DIIntegrateDispatcher2.submitTaskConsume(intEntity);
		return id;
	}

	/**
	 * 根据方案编码重新获取方案 id
	 */
	private static void rePairScheme(IntegrateEntity intEntity) {
		Long modelId = intEntity.getModel().p1;
		String schemeNum = intEntity.getScheme().p2;
		QFilter modelQf = new QFilter("model", "=", modelId);
		QFilter schemeQf = new QFilter("number", "=", schemeNum);
		// Only an enabled scheme (status "1") under the same model matches.
		QFilter statusQf = new QFilter("status", "=", "1");
		DynamicObject scheme = QueryServiceHelper.queryOne("epdm_discheme", "id", new QFilter[] { modelQf, schemeQf, statusQf });
		if (scheme == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("集成方案“%s”不存在或未启用。",
					"DIIntegrateDispatcher2_0", "epm-epml-business"), schemeNum));
		}

		// Replaces the pair with the queried id and keeps the number the caller supplied.
		intEntity.setScheme(Pair.onePair(scheme.getLong("id"), schemeNum));
	}

	/**
	 * 任务处理
	 */
	public static boolean submitTaskConsume(IntegrateEntity intEntity) {

		Map<String, List<String>> year = intEntity.getYear();
		Map<String, List<String>> period = intEntity.getPeriod();
		Map<String, List<String>> org = intEntity.getOrg();
		Map<String, List<String>> otherTarDim = intEntity.getOtherTarDim();
		Pair<Long, String> model = intEntity.getModel();
		Pair<Long, String> busModel = intEntity.getBusModel();
		Pair<Long, String> schemePair = intEntity.getScheme();
		String app = intEntity.getApp();
		String batNo = intEntity.getBatNo();
		// null if no EXEID was stored before this call.
		Long exeId = (Long) intEntity.getCustomParams().get(DIContextParam.EXEID);

		// The full scheme is loaded because its issrc, singlemetric and textfield values go into
		// the context.
		DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemePair.p1, "epdm_discheme");
		// Only the first service class is used; an empty list makes get(0) throw
		// IndexOutOfBoundsException.
		List<Class<? extends AbstractDIIntegrateService>> integrateService = getDIIntegrateService(scheme);
		Map<String, Object> dyParamValues = (Map<String, Object>) intEntity.getCustomParams().get("dyParamValues");
		DIIntegrateContext context = new DIIntegrateContext(model, busModel, schemePair, org, year, period, integrateService.get(0), app, batNo);
		context.putCustomParam("dyParamValues", dyParamValues);
		context.setOtherTarDim(otherTarDim);
		context.putCustomParam("issrc", scheme.getString("issrc.number"));
		// The insert counter starts at 0 for each new context.
		context.putCustomParam(DIContextParam.INSERTOLAP_COUNT, 0);
		context.putCustomParam("singlemetric", scheme.getString("singlemetric"));
		context.putCustomParam("textfield", scheme.getString("textfield"));
		context.putCustomParam(DIContextParam.EXEID, exeId);

		DIIntegrateDispatcher2.execute(context);
		// Always returns true once the runner has been handed to the thread pool.
		return true;
	}

	private static List<Class<? extends AbstractDIIntegrateService>> getDIIntegrateService(DynamicObject schemeObj) {
		return new MappingContext(schemeObj).getDIIntegrateService();
	}

}
