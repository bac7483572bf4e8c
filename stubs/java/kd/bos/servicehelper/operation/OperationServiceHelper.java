// Stand-in for the platform's operation service: save, delete, enable and disable act on the store.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

    /**
     * Only save, delete, enable and disable act, and they write straight to the store with the
     * option ignored, where the platform runs the entity's defined operation with its validations
     * and plugins.
     */
    public static OperationResult executeOperate(String op, String entity, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        switch (op) {
            case "save":
                ORM.save(objs);
                break;
            case "delete":
                ORM.delete(entity, new QFilter("id", "in", Arrays.stream(objs).map(DynamicObject::getPkValue).toArray()).toArray());
                break;
            case "enable":
            case "disable":
                for (DynamicObject o : objs) {
                    o.set("enable", "enable".equals(op) ? "1" : "0");
                }
                ORM.save(objs);
                break;
            default:
                result.setSuccess(false);
                result.setMessage("Operation " + op + " is not supported on " + entity);
                return result;
        }
        Arrays.stream(objs).forEach(o -> result.getSuccessPkIds().add(o.getPkValue()));
        return result;
    }

    public static OperationResult executeOperate(String op, String entity, Object[] pks, OperateOption option) {
        DynamicObject[] objs = Arrays.stream(pks).map(pk -> BusinessDataServiceHelper.loadSingle(pk, entity)).toArray(DynamicObject[]::new);
        return executeOperate(op, entity, objs, option);
    }
}
