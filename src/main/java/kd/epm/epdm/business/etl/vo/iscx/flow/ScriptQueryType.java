/*
 * Single node type for a script query, keyed under the DataQuery prefix and at step 2, like a
 * plain data query.
 */
package kd.epm.epdm.business.etl.vo.iscx.flow;

public enum ScriptQueryType implements INodeType {

    ScriptQuery("DataQuery.ScriptQuery", 2);

    private final String name;
    private final int step;

    ScriptQueryType(String name, int step) {
        this.name = name;
        this.step = step;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getStep() {
        return step;
    }
}
