/*
 * Tests how integrated-model operations are resolved and how events are sent to the page. The
 * context is built from a form plugin, an operation looked up by type, key and form sign, and the
 * event key with its parameters. IIntegratedModelOpListener.sendToVue delivers an event to the
 * custom control on the view that belongs to the context's plugin.
 */
package kd.epm.epdm.business.datamodel.oplistener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.integratedmode.EpdmPluginCallbackEvent;

class IIntegratedModelOpListenerTest {

    @Test
    void sendToVueReachesTheCustomControlOfTheContextsView() {
        FormView view = new FormView("epdm_dm");
        // The control key "customcontrolap" is the one sendToVue targets on the host's view.
        CustomControl vue = view.addControl(new CustomControl("customcontrolap"));
        AbstractFormPlugin host = new AbstractFormPlugin() { };
        // The context reaches the view only through the plugin, so the view must be set before
        // forEvent.
        host.setView(view);
        IntegratedModelOpEnum op = IntegratedModelOpEnum.getOpEnum(OpType.EVENT, "EVENT_SAVE", FormSign.ModelEdit);
        IntegratedModelContext ctx = IntegratedModelContext.forEvent(host, op, "EVENT_SAVE", new JSONObject());
        EpdmPluginCallbackEvent<String> event = new EpdmPluginCallbackEvent<>("saved", "ok");

        IIntegratedModelOpListener.sendToVue(ctx, event);

        // The event object itself, not a copy, becomes the control's data.
        assertSame(event, vue.getData());
        assertEquals(IntegratedModelOpEnum.EVENT_SAVE, ctx.getOp());
    }

    @Test
    void unknownKeysFallBackOnTheEditFormOnly() {
        // An unknown click key on the edit form falls back to CLICK_OP.
        assertEquals(IntegratedModelOpEnum.CLICK_OP, IntegratedModelOpEnum.getOpEnum(OpType.CLICK, "btnx", FormSign.ModelEdit));
        // "btnok" resolves to CLICK_OK_OP on the add form as well.
        assertEquals(IntegratedModelOpEnum.CLICK_OK_OP, IntegratedModelOpEnum.getOpEnum(OpType.CLICK, "btnok", FormSign.ModelAdd));
        // An unknown key on the add form has no fallback and throws "error opType".
        assertEquals("error opType", assertThrows(KDBizException.class,
                () -> IntegratedModelOpEnum.getOpEnum(OpType.CLICK, "btnx", FormSign.ModelAdd)).getMessage());
    }
}
