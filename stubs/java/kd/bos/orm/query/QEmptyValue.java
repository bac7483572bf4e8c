// Stand-in for the platform's marker of an "empty" filter value.
package kd.bos.orm.query;

import java.io.Serializable;

public class QEmptyValue implements Serializable {
}
