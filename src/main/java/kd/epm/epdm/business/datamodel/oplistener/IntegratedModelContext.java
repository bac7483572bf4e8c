/*
 * Immutable bundle describing one operation call: the host plugin, its view, the operation and
 * whichever trigger detail applies. Each factory fills only the field for its trigger kind (click
 * key, event name or callback id) and leaves the others null, so listeners read the getter that
 * matches the kind. isClick, isEvent and isCallback come from the operation's own type, not from
 * which factory built the context.
 */
package kd.epm.epdm.business.datamodel.oplistener;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IntegratedModelContext {

    private final AbstractFormPlugin host;
    private final IFormView view;
    private final IntegratedModelOpEnum op;

    /**原始数据*/
    private final Object data;

    /**
     * At most one of clickKey, eventName and callbackActionId is set, chosen by the factory used;
     * the other two stay null.
     */
    private final String clickKey;
    private final String eventName;

    private final String callbackActionId;

    /**源事件（可为 null）*/
    private final EventObject sourceEvent;


    private IntegratedModelContext(AbstractFormPlugin host, IntegratedModelOpEnum op,
                                   String clickKey, String eventName, String callbackActionId, Object data, EventObject sourceEvent) {
        this.host = host;
        // The view is read once from the host here, so getView returns the view the host had when
        // the context was built.
        this.view = host.getView();
        this.op = op;
        this.clickKey = clickKey;
        this.eventName = eventName;
        this.callbackActionId = callbackActionId;
        this.data = data;
        this.sourceEvent = sourceEvent;
    }

    /** 按钮点击用 */
    public static IntegratedModelContext forClick(@NotNull AbstractFormPlugin host,
                                                  @NotNull IntegratedModelOpEnum op,
                                                  @NotNull String clickKey) {
        // A click carries no payload, so getData is null for contexts made here.
        return new IntegratedModelContext(host, op, clickKey, null, null,null, null);
    }

    /** 组件事件（type=event）用 */
    public static IntegratedModelContext forEvent(@NotNull AbstractFormPlugin host,
                                                  @NotNull IntegratedModelOpEnum op,
                                                  @NotNull String eventName,
                                                  @Nullable JSONObject payload) {
        // The JSON payload is stored as the raw data and may be null.
        return new IntegratedModelContext(host, op, null, eventName, null, payload, null);
    }

    /** 表单回调用（不带源事件） */
    public static IntegratedModelContext forCallback(@NotNull AbstractFormPlugin host,
                                                     @NotNull IntegratedModelOpEnum op,
                                                     @NotNull String callbackActionId,
                                                     @Nullable Object returnData) {
        // Same as the five-argument overload with a null source event.
        return new IntegratedModelContext(host, op, null, null, callbackActionId, returnData, null);
    }

    /** 表单回调用（可选携带源事件） */
    public static IntegratedModelContext forCallback(@NotNull AbstractFormPlugin host,
                                                     @NotNull IntegratedModelOpEnum op,
                                                     @NotNull String callbackActionId,
                                                     @Nullable Object returnData,
                                                     @Nullable EventObject sourceEvent) {
        // returnData becomes the data and sourceEvent is kept as given; both may be null.
        return new IntegratedModelContext(host, op, null, null, callbackActionId, returnData, sourceEvent);
    }

    /** 获取插件宿主 */
    public AbstractFormPlugin getHost() {
        return host;
    }

    /** 获取视图 */
    public IFormView getView() {
        return view;
    }

    /** 总操作枚举 */
    public IntegratedModelOpEnum getOp() {
        return op;
    }

    /** 原始数据（Map/JSONObject/业务对象等） */
    @Nullable
    public Object getData() {
        // Typed as Object, so callers must cast to the concrete type the creating factory
        // received.
        return data;
    }

    /** 按钮 key（当 type=click 时有效） */
    @Nullable
    public String getClickKey() {
        return clickKey;
    }

    /** 事件名（当 type=event 时有效） */
    @Nullable
    public String getEventName() {
        return eventName;
    }

    /** 回调名（当 type=callback 时有效） */
    @Nullable
    public String getCallbackActionId() {
        return callbackActionId;
    }

    /** 源事件对象（可能为 null） */
    @Nullable
    public EventObject getSourceEvent() {
        return sourceEvent;
    }

    // ---------- 便捷判断 ----------
    public boolean isClick()    { return op.isClick(); }
    /**
     * These checks read the operation's type through the enum helpers; an operation of type
     * CONFIRM answers false to isClick, isEvent and isCallback alike.
     */
    public boolean isEvent()    { return op.isEvent(); }
    public boolean isCallback() { return op.isCallback(); }
}
