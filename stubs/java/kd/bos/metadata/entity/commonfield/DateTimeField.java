// Stand-in for the platform's designer metadata of a date-time field.
package kd.bos.metadata.entity.commonfield;

public class DateTimeField extends Field {
}
