/*
 * Writes the context's value list into an OLAP cube as one cell set, with each value item giving
 * one money-measure cell placed at the coordinates from its property map. The save runs inside a
 * required transaction through RdServiceFactory.olapSave; any exception rolls back and is rethrown
 * as KDBizException. When tracing is on, each non-null value is first staged in the data-trace
 * service while the cells are built, and the staged records are made permanent only after the save
 * returns. For the CM app, a fixed source measure is added to the save command by reflection
 * before the cells are filled. After the transaction, the inserted cell count is added to the
 * context's running total.
 */
package kd.epm.epdm.business.di.output;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.aspectservice.model.OlapSaveParameter;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.olap.VerifyResult;
import kd.epm.epbs.business.relation.RdServiceFactory;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epdm.business.di.ctx.DIContextParam;
import kd.epm.epdm.business.di.ctx.DIIIntegrateContext;
import kd.epm.epdm.business.di.ctx.ValueItem;
import kd.epm.epdm.business.di.ctx.ValueList;
import kd.epm.epdm.business.di.datatrace.DataTrace2FromService;
import kd.epm.epdm.business.di.datatrace.DataTraceFrom;
import kd.epm.epdm.business.di.enums.DataTraceSourceEnum;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

import org.apache.commons.lang3.time.StopWatch;

public class DIIntegrateOutPut extends AbstractDIOutput {

    private static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true,DIIntegrateOutPut.class);
    /**
     * Created once per instance for the context's model, business model and app; it holds staged
     * trace records between buildDataTraceInfo and saveCellDataPremanent.
     */
    private DataTrace2FromService dataTraceService;

    public DIIntegrateOutPut(DIIIntegrateContext ctx) {
        super(ctx);
        dataTraceService = new DataTrace2FromService(ctx.getModel().p1,ctx.getBusModel().p1,ctx.getApp());
    }

    @Override
    public void doOutput(){
        ValueList valueList = _ctx.getValueList();
        log.startWatch();
        //log message
        String message = _ctx.getCustomParam("spendTimeMessage");
        StringBuilder logMsg = new StringBuilder(StringUtils.isEmpty(message) ? "" : message);
        //log timer
        StopWatch sw = new StopWatch();
        sw.start();
        if(valueList == null || valueList.isEmpty()){
           return;
        }
        log.info("DIIntegrateOutPut.doOutput valueList size:"+valueList.getValueList().size());
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        // Cell coordinates follow the order of dimNumbers, with money as the only measure written
        // per cell.
        CellSet cellSets = new CellSet(dimNumbers.toArray(new String[0]),new String[]{measure});
        SaveCommandInfo info = new SaveCommandInfo();
        info.setMeasures(new String[]{measure});
        info.setDimensions(dimNumbers);

        // Runs before the cells are built so the fixed measure is already on the save command.
        addSourceMeasureForBcm(info);
        valueList.getValueList().forEach(valueItem ->{
            String[] allDims = new String[dimNumbers.size()];
            Map<String,Object> properties = ((ValueItem)valueItem).getProperties();
            // Removing idnew leaves only dimension keys in the map, and it also changes the item's
            // own property map; the unboxing cast fails if the key is absent.
            long idnew = (Long)properties.remove("idnew");
            Map<String,String> dimensions = new HashMap<>(properties.size());
            properties.forEach((k,v) ->{
                // Each remaining key is placed at the position getDimIndex gives it, and its value
                // is cast to String.
                int index = getDimIndex(k);
                allDims[index] = (String)v;
                dimensions.put(k,(String)v);
            });
            // The cell is set even for a null or empty value; the check below only logs a warning.
            cellSets.set(allDims,measure,valueItem.getValue());
            if(valueItem.getValue() == null || StringUtils.isEmpty(D.s(valueItem.getValue()))){
                log.warn("DIIntegrateOutPut.doOutput value is empty:"+JSONUtils.toString(valueItem));
            }
            buildDataTraceInfo(idnew,dimensions,valueItem.getValue());
        });
        log.info("DIIntegrateOutPut.doOutput cellSets size:"+cellSets.getCount());
        int insertOlapCount = 0;
        // Starts at zero, so OLAP_TIME below holds only this call's save time, not a running
        // total.
        Long countTime = 0L;
        try(TXHandle tx = TX.required()){
            try{
                insertOlapCount = cellSets.getCount();
                Long startTime = System.currentTimeMillis();
                Pair<String,String> modelPair = DIIntegrationUtil.getModelById(_ctx.getApp(),_ctx.getModel().p1,_ctx.getBusModel().p1);
                TraceInfoParam tInfo = new TraceInfoParam(EventTypeEnum.I2);
                // The schema's p2 is used as the operation description only for the EMR app.
                if(AppTypeEnum.EMR.getAppNum().equals(_ctx.getApp())){
                    tInfo.setOpDesc(_ctx.getSchema().p2);
                }
                // The execution id from the context becomes the trace source id.
                tInfo.setSourceId((Long)_ctx.getCustomParam(DIContextParam.EXEID));
                VerifyResult verifyResult = RdServiceFactory.olapSave(OlapSaveParameter.of(modelPair.p2, _ctx.getModel().p1, info, cellSets,true,true,tInfo));
                // The verify result is only logged; rollback here happens only when an exception
                // is thrown.
                log.info("DIIntegrateOutPut olapSave result:"+verifyResult.toString());
                countTime = countTime + (System.currentTimeMillis()-startTime);
                sw.stop();
                // Staged trace records are persisted inside the same transaction, so a failure
                // here also rolls back the cube save.
                if(isOpenTrace) {
                    dataTraceService.saveCellDataPremanent("fromType_bus");
                }
                _ctx.putCustomParam("spendTimeMessage",logMsg.toString());
                _ctx.putCustomParam(DIContextParam.OLAP_TIME,countTime);
            }catch(Exception e){
                tx.markRollback();
                throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e,30));
            }
        }
        try{
            int oldCount = 0;
            Integer oldCountO = _ctx.getCustomParam(DIContextParam.INSERTOLAP_COUNT);
            if(oldCountO != null){
                oldCount = oldCountO;
            }
            // Adds to the count from earlier calls, e.g. 200 stored plus 50 cells gives 250.
            _ctx.putCustomParam(DIContextParam.INSERTOLAP_COUNT,oldCount+insertOlapCount);
        }catch (Exception e){
            throw new KDException(BosErrorCode.systemError, e);
        }
    }

    /**
     * 合并模型中存在来源度量时，为保存命令增加固定来源度量，通过反射调用
     * @param info
     */
    private void addSourceMeasureForBcm(SaveCommandInfo info) {
        // Applies only to the CM app and only when the cube actually has the source measure. The
        // method is looked up by reflection, so if the save command lacks it the error is logged
        // and the save goes on without the measure.
        if(AppTypeEnum.CM.getAppNum().equals(_ctx.getApp())){
            Pair<String,String> modelPair = DIIntegrationUtil.getModelById(_ctx.getApp(),_ctx.getModel().p1,_ctx.getBusModel().p1);
            Set<String> measures = OlapServiceHelper.getCubeMeasures(_ctx.getModel().p1,modelPair.p2);
            if(measures.contains(FacTabFieldDefEnum.FIELD_SOURCE.getField())){
                try {
                    Method method = info.getClass().getMethod("addFixedMeasure", String.class, Object.class);
                    method.invoke(info, FacTabFieldDefEnum.FIELD_SOURCE.getField(), 101);
                } catch (Exception e) {
                    log.error("DIIntegrateOutPut addSourceMeasureForBcm error:", e);
                }
            }
        }
    }

    /**
     * 暂存数据追溯信息
     * @param id
     * @param dimension
     * @param value
     */
    private void buildDataTraceInfo(long id,Map<String,String> dimension,Object value){
        // Skipped when tracing is off or the value is null, so null-valued cells get no trace
        // record.
        if(!isOpenTrace){
            return;
        }
        if(value == null){
            return;
        }
        DataTraceFrom dataTraceFrom = new DataTraceFrom();
        // toPlainString keeps BigDecimal values out of exponent form, e.g. 1E+3 is stored as
        // "1000".
        String m = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        dataTraceFrom.setM(m);
        dataTraceFrom.setF(DataTraceSourceEnum.DI_OUTPUT.getCode());
        dataTraceFrom.setFi(id);
        // The year and period custom parameters name dimensions; their member numbers are read
        // from this cell's dimensions and are null when that dimension is absent.
        dataTraceFrom.setFy(dimension.get(_ctx.getCustomParam("year")));
        dataTraceFrom.setPd(dimension.get(_ctx.getCustomParam("period")));
        dataTraceFrom.setMdi(_ctx.getModel().p1);
        // The modifier is the current request user and the time is the moment of staging, not of
        // the save.
        dataTraceFrom.setMi(RequestContext.get().getCurrUserId());
        dataTraceFrom.setUd(new Date());
        dataTraceFrom.setSi(_ctx.getSchema().p1);
        dataTraceFrom.setEi((Long)_ctx.getCustomParam(DIContextParam.EXEID));
        dataTraceService.saveCellDataTemp(dimension,dataTraceFrom);
    }


    @Override
    public boolean isMerge() {
        return false;
    }


    @Override
    public List<String> getIdNews() {
        // Returns null.
        return null;
    }

}
