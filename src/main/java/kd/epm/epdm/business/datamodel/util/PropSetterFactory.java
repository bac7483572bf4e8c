/*
 * Chooses the setter that matches a platform property's type. Checks run top to bottom and return
 * on the first instanceof match, so a property matching several listed types always gets the
 * earliest setter. The fallback at the end means a setter is always returned.
 */
package kd.epm.epdm.business.datamodel.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefBillProp;
import kd.epm.epdm.business.datamodel.util.setter.AttachmentPropSetter;
import kd.epm.epdm.business.datamodel.util.setter.BaseDataPropSetter;
import kd.epm.epdm.business.datamodel.util.setter.BooleanPropSetter;
import kd.epm.epdm.business.datamodel.util.setter.ComboPropSetter;
import kd.epm.epdm.business.datamodel.util.setter.DateTimePropSetter;
import kd.epm.epdm.business.datamodel.util.setter.DecimalPropSetter;
import kd.epm.epdm.business.datamodel.util.setter.DynamicCollectionSetter;
import kd.epm.epdm.business.datamodel.util.setter.DynamicLocalePropertySetter;
import kd.epm.epdm.business.datamodel.util.setter.EntryPropSetter;
import kd.epm.epdm.business.datamodel.util.setter.FieldPropSetter;
import kd.epm.epdm.business.datamodel.util.setter.FlexPropSetter;
import kd.epm.epdm.business.datamodel.util.setter.GeneralValuePropSetter;
import kd.epm.epdm.business.datamodel.util.setter.IntegerPropSetter;
import kd.epm.epdm.business.datamodel.util.setter.ItemClassPropSetter;
import kd.epm.epdm.business.datamodel.util.setter.LongPropSetter;
import kd.epm.epdm.business.datamodel.util.setter.MulBasedataPropSetter;
import kd.epm.epdm.business.datamodel.util.setter.MuliLangTextPropSetter;
import kd.epm.epdm.business.datamodel.util.setter.RefBillPropSetter;
import kd.epm.epdm.business.datamodel.util.setter.Setter;

/**
 * 按属性类型创建字段结构的setter，子类型先于父类型判断，从不返回null
 */
public class PropSetterFactory {

    /**
     * Order is the contract here. A check placed below a type it extends is never reached for that
     * type's instances, and moving any check changes which setter a property gets.
     */
    public static Setter createSetter(IDataEntityProperty p) {
        // Attachment, item class, multi-basedata and bill reference checks sit above BasedataProp,
        // so any of them that is also a BasedataProp still gets its own setter.
        if (p instanceof AttachmentProp) {
            return new AttachmentPropSetter((AttachmentProp) p);
        }
        if (p instanceof ItemClassProp) {
            return new ItemClassPropSetter((ItemClassProp) p);
        }
        if (p instanceof MulBasedataProp) {
            return new MulBasedataPropSetter((MulBasedataProp) p);
        }
        if (p instanceof RefBillProp) {
            return new RefBillPropSetter((RefBillProp) p);
        }
        if (p instanceof BasedataProp) {
            return new BaseDataPropSetter((BasedataProp) p);
        }
        if (p instanceof FlexProp) {
            return new FlexPropSetter((FlexProp) p);
        }
        if (p instanceof ComboProp) {
            return new ComboPropSetter((ComboProp) p);
        }
        // MuliLangTextProp is tested before DynamicLocaleProperty for the same reason.
        if (p instanceof MuliLangTextProp) {
            return new MuliLangTextPropSetter((MuliLangTextProp) p);
        }
        if (p instanceof DateTimeProp) {
            return new DateTimePropSetter((DateTimeProp) p);
        }
        // BooleanPropSetter takes the property as an IDataEntityProperty, so no cast is needed.
        if (p instanceof BooleanProp) {
            return new BooleanPropSetter(p);
        }
        // Decimal, integer and long properties are passed as FieldProp, the type their setters
        // take, so each of them must be a FieldProp or the cast fails.
        if (p instanceof DecimalProp) {
            return new DecimalPropSetter((FieldProp) p);
        }
        if (p instanceof IntegerProp) {
            return new IntegerPropSetter((FieldProp) p);
        }
        if (p instanceof LongProp) {
            return new LongPropSetter((FieldProp) p);
        }
        // EntryProp comes before DynamicCollectionProperty, so entry properties get the entry
        // setter even where they also count as collections.
        if (p instanceof EntryProp) {
            return new EntryPropSetter((EntryProp) p);
        }
        if (p instanceof DynamicLocaleProperty) {
            return new DynamicLocalePropertySetter(p);
        }
        if (p instanceof DynamicCollectionProperty) {
            return new DynamicCollectionSetter((DynamicCollectionProperty) p);
        }
        // FieldProp is checked near the end, so it catches only field properties that none of the
        // specific checks above matched.
        if (p instanceof FieldProp) {
            return new FieldPropSetter((FieldProp) p);
        }
        // Any other type, and a null property as well, ends here with the general value setter, so
        // callers never receive null.
        return new GeneralValuePropSetter(p);
    }

    private PropSetterFactory() {
    }
}
