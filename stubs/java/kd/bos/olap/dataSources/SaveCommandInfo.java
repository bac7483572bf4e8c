// Stand-in for the platform's description of a cube save (dimensions, measures, fixed measures).
package kd.bos.olap.dataSources;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SaveCommandInfo {
    private String[] measures;
    private List<String> dimensions;
    private final Map<String, Object> fixedMeasures = new LinkedHashMap<>();

    public String[] getMeasures() { return measures; }

    public void setMeasures(String[] measures) { this.measures = measures; }

    public List<String> getDimensions() { return dimensions; }

    public void setDimensions(List<String> dimensions) { this.dimensions = dimensions; }

    /** A measure saved with the same value on every cell. */
    public void addFixedMeasure(String measure, Object value) { fixedMeasures.put(measure, value); }

    public Map<String, Object> getFixedMeasures() { return fixedMeasures; }
}
