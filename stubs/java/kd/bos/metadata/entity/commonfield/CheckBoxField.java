// Stand-in for the platform's designer metadata of a check-box field.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field {
}
