// Stand-in for the base-services batch update item (values to set where a serialised filter holds).
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.Map;

public class EPDMBatchParam implements Serializable {
    private String act;
    private int type;
    private Map<String, Object> sets;
    private String express;

    public void setAct(String act) {
        this.act = act;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Map<String, Object> getSets() {
        return sets;
    }

    public void setSets(Map<String, Object> sets) {
        this.sets = sets;
    }

    /** The filter, as QFilter.toSerializedString(). */
    public String getExpress() {
        return express;
    }

    public void setExpress(String express) {
        this.express = express;
    }
}
