// Stand-in for the platform's designer metadata of a form field (the kind of a field to add to a form).
package kd.bos.metadata.entity.commonfield;

public abstract class Field {
}
