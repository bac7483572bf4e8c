// Stand-in for the platform's designer metadata of a long integer field.
package kd.bos.metadata.entity.commonfield;

public class BigIntField extends Field {
}
