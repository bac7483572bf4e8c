/*
 * Lists the data-load node kinds, each pairing a dotted name with a step number; TableAction and
 * EntityAction share step 4, and the script loads use 6 and 7.
 */
package kd.epm.epdm.business.etl.vo.iscx.flow;

public enum DataLoadType implements INodeType {
	
	TableAction("DataLoad.TableAction", 4), 
	EntityAction("DataLoad.EntityAction", 4), 
	ScriptLoad("DataLoad.ScriptLoad", 6), 
	ScriptLoadBatch("DataLoad.ScriptBatchLoad", 7);

	private final String name;
	private final int step;

	
	DataLoadType(final String name, final int step) {
		this.name = name;
		this.step = step;

	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public int getStep() {
		return this.step;
	}

}
