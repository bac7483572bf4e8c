/*
 * Writes the context's value list to a business data model as one save request inside a required
 * transaction, then adds the row count and save time into the context's custom parameters. Rows
 * are built so that the first value item's property map defines a row meta, and each later item is
 * turned into a value array laid out by that meta's field names. A failed save or a non-success
 * response rolls the transaction back and surfaces as KDBizException. The counter update runs only
 * after the transaction block has closed without throwing.
 */
package kd.epm.epdm.business.di.output;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.mservice.BizDataModelCUDRequest;
import kd.epm.epbs.business.mservice.BizDataModelCUDResponse;
import kd.epm.epbs.business.mservice.helper.BizModelSaveServiceHelper;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epdm.business.di.ctx.DIContextParam;
import kd.epm.epdm.business.di.ctx.DIIIntegrateContext;
import kd.epm.epdm.business.di.ctx.IValueItem;
import kd.epm.epdm.business.di.ctx.ValueItem;
import kd.epm.epdm.business.di.ctx.ValueList;

import org.apache.commons.lang3.time.StopWatch;

public class DIExIntegrateOutPut extends AbstractDIOutput {

    private static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true,DIExIntegrateOutPut.class);

    public DIExIntegrateOutPut(DIIIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    public void doOutput(){
        ValueList valueList = _ctx.getValueList();
        log.startWatch();
        //log message
        String message = _ctx.getCustomParam("spendTimeMessage");
        // Carries any earlier spendTimeMessage forward; it is written back unchanged after a
        // successful save.
        StringBuilder logMsg = new StringBuilder(StringUtils.isEmpty(message) ? "" : message);
        //log timer
        StopWatch sw = new StopWatch();
        sw.start();
        // An empty or missing list returns before any request is built, so the row counter and
        // OLAP_TIME stay as they were.
        if(valueList == null || valueList.isEmpty()){
           return;
        }
        // The request targets the model and business model by their ids (the p1 of each pair); the
        // trace info tags the save with event type I2 and the schema's p2.
        BizDataModelCUDRequest saveComInfo = new BizDataModelCUDRequest(_ctx.getModel().p1,_ctx.getBusModel().p1);
        saveComInfo.setTraceInfo(new TraceInfoParam(EventTypeEnum.I2,null,_ctx.getSchema().p2));
        List<IValueItem> items = valueList.getValueList();
        saveComInfo.setRows(new ArrayList<>(items.size()));
        List<Row> rdRows = saveComInfo.getRows();
        RowMeta unifiedMeta = null;
        for (IValueItem valueItem : items){
            Map<String, Object> props = ((ValueItem)valueItem).getProperties();
            // The first item is added from its map so the request builds the row meta; later items
            // reuse that meta. If no row was produced, unifiedMeta stays null and the next item is
            // tried the same way.
            if(unifiedMeta == null){
                saveComInfo.add(props);
                Row lastRow = rdRows.get(rdRows.size() - 1);
                if(lastRow != null) {
                    unifiedMeta = saveComInfo.getRowMeta(lastRow);
                }
            }else{
                // Empty or null property maps are passed through as maps instead of being laid out
                // by the meta.
                if(props == null || props.isEmpty()){
                    saveComInfo.add(props);
                    continue;
                }
                int fieldCount = unifiedMeta.getFieldCount();
                Object[] values = new Object[fieldCount];
                // Values are looked up by the meta's field names, so keys missing from an item
                // become null and keys the meta lacks are dropped.
                for (int i = 0; i < fieldCount; i++) {
                    values[i] = props.get(unifiedMeta.getFieldName(i));
                }
                saveComInfo.add(unifiedMeta,values);
            }
        }
        saveComInfo.setDisallowDynamicData(true);
        int insertOlapCount = 0;
        // Starts from the OLAP_TIME already in the context so save time accumulates across calls.
        Long countTime = D.l(_ctx.getCustomParam(DIContextParam.OLAP_TIME));
        try(TXHandle tx = TX.required()){
            try{
                // Counted before the save; if the save throws, the exception leaves the method and
                // the counter below is not updated.
                insertOlapCount = rdRows.size();
                Long startTime = System.currentTimeMillis();
                BizDataModelCUDResponse response = BizModelSaveServiceHelper.save(saveComInfo);
                countTime = countTime + (System.currentTimeMillis()-startTime);
                sw.stop();
                log.info(String.format("DIExIntegrateOutPut.doOutput code:%s, msg:%s",response.getCode(),response.getMessage()));
                // Thrown inside the try, so a non-success response is also caught, rolled back and
                // rewrapped below.
                if(!response.isSuccess()){
                    throw new KDBizException(response.getMessage());
                }
                _ctx.putCustomParam("spendTimeMessage",logMsg.toString());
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
            // Adds to the count left by earlier calls, e.g. a stored 100 plus 40 rows from this
            // call stores 140.
            _ctx.putCustomParam(DIContextParam.INSERTOLAP_COUNT,oldCount+insertOlapCount);
            _ctx.putCustomParam(DIContextParam.OLAP_TIME,countTime);
        }catch (Exception e){
            throw new KDException(BosErrorCode.systemError, e);
        }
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
