// Stand-in for the platform's designer metadata of a decimal field.
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field {
}
