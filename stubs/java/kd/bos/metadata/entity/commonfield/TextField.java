// Stand-in for the platform's designer metadata of a text field.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {
}
