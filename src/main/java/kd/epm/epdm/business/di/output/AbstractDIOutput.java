/*
 * Base for output steps: output runs beforeOutput and then the subclass's doOutput, so the
 * dimension list is ready before any writing. The default beforeOutput loads the business model's
 * dimensions once and indexes each one by its position.
 */
package kd.epm.epdm.business.di.output;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epdm.business.di.ctx.DIIIntegrateContext;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

/**
 * 输出基类：输出前确定维度及其位置，再输出
 */
public abstract class AbstractDIOutput implements DIIOutput {
    protected DIIIntegrateContext _ctx;
    protected List<String> dimNumbers;
    protected Map<String, Integer> dimIndexMap;
    /** 是否记录数据追溯（按模型的参数 DIOpenDataTrace） */
    protected boolean isOpenTrace;

    public AbstractDIOutput(DIIIntegrateContext ctx) {
        this._ctx = ctx;
        // Read once per instance from the model's parameter settings, at construction.
        this.isOpenTrace = ParamSettingServiceHelper.getBoolean(ctx.getModel().p1, "DIOpenDataTrace");
    }

    @Override
    public void output() {
        beforeOutput();
        doOutput();
    }

    /** 默认取业务模型的全部维度 */
    protected void beforeOutput() {
        // If dimNumbers is already set, by a subclass or an earlier call, the load and index build
        // are skipped and dimIndexMap is left as it was.
        if (dimNumbers != null) {
            return;
        }
        dimNumbers = DIIntegrationUtil.getAllDim(_ctx.getApp(), _ctx.getModel().p1, _ctx.getBusModel().p1);
        dimIndexMap = new HashMap<>(dimNumbers.size());
        for (int i = 0; i < dimNumbers.size(); i++) {
            // Position map; dimensions [A, B, C] give A to 0, B to 1 and C to 2.
            dimIndexMap.put(dimNumbers.get(i), i);
        }
    }

    protected abstract void doOutput();

    protected int getDimIndex(String key) {
        // Auto-unboxing means an unknown key throws NullPointerException instead of returning a
        // default.
        return dimIndexMap.get(key);
    }
}
