// Stand-in for the platform's description of a cube save (dimensions and measures).
package kd.bos.olap.dataSources;

import java.util.List;

public class SaveCommandInfo {
    private String[] measures;
    private List<String> dimensions;

    public void setMeasures(String[] measures) { this.measures = measures; }

    public void setDimensions(List<String> dimensions) { this.dimensions = dimensions; }
}
