/*
 * Enumerates the four flow templates by crossing the manual or timer event model with a table or
 * entity load action. Every constant passes the same script-load, query, script-query,
 * field-mapping, script-mapping, grouping and batch-load nodes, so only the model and dataLoadType
 * set them apart. Each node is exposed through a getter, and getStep always returns 0.
 */
package kd.epm.epdm.business.etl.vo.iscx.flow;

public enum FlowType implements INodeType {
	
	ManualTable(EventModel.EventModelManual,DataLoadType.ScriptLoad, DataQueryType.DataQuery, ScriptQueryType.ScriptQuery, DataMapping.FieldMapping, DataMapping.ScriptMapping, DataLoadType.TableAction, DataMapping.GroupingAggr,DataLoadType.ScriptLoadBatch), 
	
	TimerTable(EventModel.EventModelTimer,DataLoadType.ScriptLoad, DataQueryType.DataQuery, ScriptQueryType.ScriptQuery, DataMapping.FieldMapping, DataMapping.ScriptMapping, DataLoadType.TableAction, DataMapping.GroupingAggr,DataLoadType.ScriptLoadBatch), 
	
	ManualEntity(EventModel.EventModelManual,DataLoadType.ScriptLoad, DataQueryType.DataQuery, ScriptQueryType.ScriptQuery, DataMapping.FieldMapping, DataMapping.ScriptMapping, DataLoadType.EntityAction, DataMapping.GroupingAggr,DataLoadType.ScriptLoadBatch), 
	
	TimerEntity(EventModel.EventModelTimer,DataLoadType.ScriptLoad, DataQueryType.DataQuery, ScriptQueryType.ScriptQuery, DataMapping.FieldMapping, DataMapping.ScriptMapping, DataLoadType.EntityAction, DataMapping.GroupingAggr,DataLoadType.ScriptLoadBatch);

	private final EventModel model;
	/**
	 * Holds the first DataLoadType argument, which is ScriptLoad in all four constants. It is
	 * distinct from scriptLoad below, which holds ScriptLoadBatch.
	 */
	private final DataLoadType ScriptLoadDelete;
	private final DataQueryType dataQueryType;
	private final ScriptQueryType scriptQueryType;
	private final DataMapping fieldMapping;
	private final DataMapping scriptMapping;
	private final DataLoadType dataLoadType;
	private final DataMapping groupingAggr;
	private final DataLoadType scriptLoad;

	
	/**
	 * Arguments map to fields in order. The three DataLoadType parameters share one type, so
	 * swapping them still compiles but changes which getter returns which node.
	 */
	FlowType(final EventModel model,final DataLoadType ScriptLoadDelete, final DataQueryType dataQueryType, final ScriptQueryType scriptQueryType,
			final DataMapping fieldMapping, final DataMapping scriptMapping, final DataLoadType dataLoadType,
			final DataMapping groupingAggr,final DataLoadType scriptLoad) {
		this.model = model;
		this.ScriptLoadDelete = ScriptLoadDelete;
		this.dataQueryType = dataQueryType;
		this.scriptQueryType = scriptQueryType;
		this.fieldMapping = fieldMapping;
		this.scriptMapping = scriptMapping;
		this.dataLoadType = dataLoadType;
		this.groupingAggr = groupingAggr;
		this.scriptLoad = scriptLoad;

	}

	public EventModel getModel() {
		return model;
	}

	public ScriptQueryType getScriptQueryType() {
		return scriptQueryType;
	}

	public DataMapping getFieldMapping() {
		return fieldMapping;
	}

	public DataMapping getScriptMapping() {
		return scriptMapping;
	}

	public DataLoadType getDataLoadType() {
		return dataLoadType;
	}

	public DataMapping getGroupingAggr() {
		return groupingAggr;
	}

	public DataLoadType getScriptLoad() {
		return scriptLoad;
	}

	public DataQueryType getDataQueryType() {
		return dataQueryType;
	}


	public DataLoadType getScriptLoadDelete() {
		return ScriptLoadDelete;
	}

	/**
	 * Joins only the model, field mapping, script mapping and load action with underscores; for
	 * example, ManualTable ends in _DataLoad.TableAction and ManualEntity in
	 * _DataLoad.EntityAction. The query, grouping and script-load nodes are left out of the name.
	 */
	@Override
	public String getName() {
		return this.model.getName() + "_" + this.fieldMapping.getName() + "_" + this.scriptMapping.getName() + "_" + dataLoadType.getName();
	}

	@Override
	public int getStep() {
		return 0 ;
	}
}
