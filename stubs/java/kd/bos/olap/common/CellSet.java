// Stand-in for the platform's set of cube cells to save: values by dimension members and measure.
package kd.bos.olap.common;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CellSet {
    private final String[] dimensions;
    private final Map<List<String>, Map<String, Object>> cells = new LinkedHashMap<>();

    public CellSet(String[] dimensions, String[] measures) {
        this.dimensions = dimensions;
    }

    public String[] getDimensions() { return dimensions; }

    /** Sets the measure's value at the cell of the given members, in dimension order. */
    public void set(String[] members, String measure, Object value) {
        cells.computeIfAbsent(Arrays.asList(members.clone()), k -> new LinkedHashMap<>()).put(measure, value);
    }

    /** Cells by members (in dimension order), each with its values by measure. */
    public Map<List<String>, Map<String, Object>> getCells() { return cells; }

    public int getCount() { return cells.size(); }
}
