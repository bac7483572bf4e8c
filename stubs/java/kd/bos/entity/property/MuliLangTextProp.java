// Stand-in for the platform's multi-language text property.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.ILocaleString;

public class MuliLangTextProp extends FieldProp {

    public MuliLangTextProp(String name) {
        super(name, ILocaleString.class, null);
    }
}
