/*
 * Lists the known integrated model operations, each tagged with a trigger type, a key and a form
 * sign. getOpEnum resolves an incoming trigger to one of them.
 */
package kd.epm.epdm.business.datamodel.oplistener;

import kd.bos.exception.KDBizException;

public enum IntegratedModelOpEnum {
    /**
     * The empty key matches exactly only a click with an empty key; other edit-form clicks reach
     * this entry through the fallback in getOpEnum.
     */
    CLICK_OP(OpType.CLICK,"", FormSign.ModelEdit),
    CLICK_OK_OP(OpType.CLICK,"btnok", FormSign.ModelAdd),
    EVENT_SAVE(OpType.EVENT,"EVENT_SAVE", FormSign.ModelEdit),
    EVENT_DEPLOY(OpType.EVENT,"EVENT_DEPLOY", FormSign.ModelEdit),
    EVENT_OP(OpType.EVENT,"event_op", FormSign.ModelEdit),
    CALLBACK_OP(OpType.CALLBACK,"callback_op", FormSign.ModelEdit),
    CONFIRM_CLEAR(OpType.CONFIRM,"clear_data", FormSign.ModelEdit),
    CONFIRM_OP(OpType.CONFIRM,"confirm_op", FormSign.ModelEdit),
    ;

    private final OpType type;
    private final String key;
    private final FormSign formSign;

    IntegratedModelOpEnum( OpType type, String key,FormSign formSign) {
        this.type = type;
        this.key = key;
        this.formSign = formSign;
    }

    public OpType getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    // ---------- 便捷方法 ----------
    public boolean isClick()    { return type == OpType.CLICK; }
    public boolean isEvent()    { return type == OpType.EVENT; }
    public boolean isCallback() { return type == OpType.CALLBACK; }

    public static IntegratedModelOpEnum getOpEnum( OpType type, String opKey,FormSign formSign) {
        for (IntegratedModelOpEnum op : IntegratedModelOpEnum.values()) {
            // Exact match comes first: type and form sign must be equal and the key must match
            // case-sensitively. For example, (CLICK, "btnok", ModelAdd) gives CLICK_OK_OP. opKey
            // must not be null.
            if( op.type == type && op.formSign == formSign && opKey.equals( op.key ) ) {
                return op;
            }
        }
        // Without an exact match, edit-form triggers fall back to the generic op of their type;
        // for example, (CLICK, "btnsave", ModelEdit) gives CLICK_OP.
        if( type == OpType.CLICK && formSign == FormSign.ModelEdit) {
            return IntegratedModelOpEnum.CLICK_OP;
        }
        if( type == OpType.CALLBACK && formSign == FormSign.ModelEdit ) {
            return IntegratedModelOpEnum.CALLBACK_OP;
        }
        if( type == OpType.EVENT && formSign == FormSign.ModelEdit ) {
            return IntegratedModelOpEnum.EVENT_OP;
        }
        if( type == OpType.CONFIRM && formSign == FormSign.ModelEdit ) {
            return IntegratedModelOpEnum.CONFIRM_OP;
        }
        // Reached for an unmatched ModelAdd trigger, such as (CLICK, "btnsave", ModelAdd), or for
        // a null type.
        throw new KDBizException("error opType");
    }
}
