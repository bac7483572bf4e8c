/*
 * Describes a flex property as a STRUCT field whose is_required follows its must-input flag; no
 * sub-fields are listed.
 */
package kd.epm.epdm.business.datamodel.util.setter;

import java.util.Map;

import kd.bos.entity.property.FlexProp;

public class FlexPropSetter extends AbstractSetter {
     public FlexPropSetter(FlexProp property) {
         super(property);
     }

     @Override
     public void setSchema(Map<String, Object> map) {
          FlexProp prop = getProperty();
          map.put("data_type", "STRUCT");
          map.put("is_required", prop.isMustInput());
     }
}
