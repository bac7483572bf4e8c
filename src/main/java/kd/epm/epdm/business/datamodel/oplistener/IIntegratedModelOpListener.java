/*
 * Defines the hooks run around an integrated model operation, all no-ops by default. stopOp aborts
 * the operation by throwing. sendToVue hands a callback event to the view's custom control.
 */
package kd.epm.epdm.business.datamodel.oplistener;

import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.epm.epbs.common.integratedmode.EpdmPluginCallbackEvent;

/**
 * 模型操作监听器
 */
public interface IIntegratedModelOpListener {
    String CUSTOM_PARAM_KEY = "integrated_mode_op_listeners";

    /**
     * 操作前
     * @param ctx 上下文
     */
    default void beforeOp(IntegratedModelContext ctx){}

    /**
     * 操作逻辑
     * @param ctx 上下文
     */
    default void actionOp(IntegratedModelContext ctx){}

    /**
     * 操作后
     * @param ctx 上下文
     */
    default void afterOp(IntegratedModelContext ctx){}

    /**
     * 失败回调，可选覆盖
     * @param ctx 上下文
     * @param e   异常
     */
    default void onFailure(IntegratedModelContext ctx, Exception e){}

    /**
     * 停止操作
     */
    default void stopOp(){stopOp(null);}

    /**
     * 停止操作
     * @param errorMes 错误信息
     */
    default void stopOp(String  errorMes){
        ErrorCode errorCode = new ErrorCode("StopModelOp",errorMes);
        // stopOp ends the operation by throwing, so nothing after the call runs; stopOp() passes a
        // null message.
        throw new KDBizException(errorCode);
    }

    /**
     * 支持操作
     */
    default List<IntegratedModelOpEnum> getSupportedOps() {
        return null;
    }



    static <T> void sendToVue(IntegratedModelContext ctx, EpdmPluginCallbackEvent<T> data){
        // Needs a CustomControl keyed "customcontrolap" on the context's view; without one, the
        // cast or the setData call fails.
        CustomControl custom = (CustomControl)ctx.getView().getControl("customcontrolap");
        custom.setData(data);
    }
}
