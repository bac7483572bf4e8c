// Stand-in for the base-services module's builder of and-joined query filters.
package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.orm.query.QFilter;

public class QFBuilder {
    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public QFBuilder add(QFilter filter) {
        filters.add(filter);
        return this;
    }

    public QFBuilder add(String property, String cp, Object value) {
        return add(new QFilter(property, cp, value));
    }

    public QFBuilder and(String property, String cp, Object value) {
        return add(property, cp, value);
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    /** All filters and-joined into one (a copy); the always-true filter when there is none. */
    public QFilter toFilter() {
        if (filters.isEmpty()) {
            return new QFilter("1", "=", 1);
        }
        QFilter f = filters.get(0).copy();
        for (int i = 1; i < filters.size(); i++) {
            f.and(filters.get(i).copy());
        }
        return f;
    }

    /** Visits the filter and every filter nested in it. */
    public static void iterator(QFilter filter, Consumer<QFilter> visitor) {
        if (filter == null) {
            return;
        }
        visitor.accept(filter);
        filter.getNests(true).forEach(n -> visitor.accept(n.getFilter()));
    }
}
