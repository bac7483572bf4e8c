// Stand-in for the platform's hint attached to a filter by the list UI.
package kd.bos.orm.query;

import java.io.Serializable;

public class QFilterHint implements Serializable {
}
