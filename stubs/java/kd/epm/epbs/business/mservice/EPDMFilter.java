// Stand-in for the base-services serialisable filter sent to the data-model CUD service.
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.orm.query.QFilter;

public class EPDMFilter implements Serializable {
    private String field;
    private String cp;
    private Object value;
    private List<EPDMFilter> and = new ArrayList<>();
    private List<EPDMFilter> or = new ArrayList<>();

    public EPDMFilter(String field, String cp, Object value) {
        this.field = field;
        this.cp = cp;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public List<EPDMFilter> getAnd() {
        return and;
    }

    public List<EPDMFilter> getOr() {
        return or;
    }

    /** The filter with its and/or parts as a QFilter; lowerCase turns the field names to lower case. */
    public QFilter toQFilter(boolean lowerCase) {
        QFilter qf = new QFilter(lowerCase ? field.toLowerCase(Locale.ENGLISH) : field, cp, value);
        and.forEach(f -> qf.and(f.toQFilter(lowerCase)));
        or.forEach(f -> qf.or(f.toQFilter(lowerCase)));
        return qf;
    }
}
