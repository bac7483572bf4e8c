/*
 * Creates or refreshes the enumeration object referenced by the current form and rewrites its
 * entries from the form's enumeration rows. A missing object is created with new global ids; an
 * existing one is reloaded, its entries are cleared and refilled, and it is saved.
 */
package kd.epm.epdm.business.datamodel.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epdm.common.enums.DataModelRefTypeEnum;

/**
 * 引用关系帮助类
 */
public class  DataModelRefHelper {

    /**
     * Returns the saved object, which the caller can put back into the reference field.
     */
    public static DynamicObject setEnumRefValue(IDataModel iDataModel, String refType) {
        DynamicObject enumObj = (DynamicObject) iDataModel.getValue(refType);
        // 根据引用类型取枚举对象，若空则新增并赋值，不为空则重新加载后更新
        if(null == enumObj){
            enumObj = BusinessDataServiceHelper.newDynamicObject(DataModelRefTypeEnum.Enum.getEntity());
            enumObj.set("id", GlobalIdUtil.genGlobalLongId());
            enumObj.set("number", GlobalIdUtil.genStringId());
            enumObj.set("name", iDataModel.getValue("name"));
        }else {
            // The object is reloaded by id so that the entry collection being rewritten comes from
            // the stored record rather than from the form's reference.
            enumObj = BusinessDataServiceHelper.loadSingle(enumObj.getLong("id"), DataModelRefTypeEnum.Enum.getEntity());
        }

        DynamicObjectCollection entryEntity = iDataModel.getEntryEntity("enumentryentity");
        DynamicObjectCollection dynamicObjectCollection = enumObj.getDynamicObjectCollection("entryentity");
        // 清空重新添加
        dynamicObjectCollection.clear();
        Set<String> numberSet = new HashSet<>(16);
        for (DynamicObject dynamicObject : entryEntity) {
            DynamicObject enumItem = new DynamicObject(dynamicObjectCollection.getDynamicObjectType());
            String enumnumber = dynamicObject.getString("enumnumber");
            // Numbers are compared exactly, so "A" and "a" both pass. A duplicate stops the method
            // before saving, and nothing is persisted.
            if(!numberSet.add(enumnumber)){
                throw new KDBizException(ResManager.loadKDString("编码不能重复。", "DataModelRefHelper_1", "epm-epml-business", new Object[0]));
            }
            enumItem.set("enumnumber", dynamicObject.get("enumnumber"));
            enumItem.set("enumname", dynamicObject.get("enumname"));
            enumItem.set("seq", dynamicObject.get("seq"));
            dynamicObjectCollection.add(enumItem);
        }
        // The save happens on every call, even when the entries did not change.
        SaveServiceHelper.save(new DynamicObject[]{enumObj});
        return enumObj;
    }

}
