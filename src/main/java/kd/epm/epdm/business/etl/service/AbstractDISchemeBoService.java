/*
 * Turns one ETL task record into a DISchemeBO data-integration scheme. The constructor first
 * chooses which set of mapping-entry field names to read: the direct mapping entries or, for a
 * task that uses a middle view, the mid_to_tar entries with mid2_ fields. Every later builder
 * reads the task through those names. buildDiSchemeBO fills the header and then calls the builders
 * for the import model, base attributes, dimension mappings, member mappings and parameters. The
 * member-mapping map is keyed by the same "target-source" string that getDimMappingField gives as
 * a dimension mapping's number, which ties the two outputs together.
 */
package kd.epm.epdm.business.etl.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.di.bo.DIBaseAttrBO;
import kd.epm.epdm.business.di.bo.DIDimMappingBO;
import kd.epm.epdm.business.di.bo.DIDimMappingSrcBO;
import kd.epm.epdm.business.di.bo.DIDimMappingTarBO;
import kd.epm.epdm.business.di.bo.DIDimMappingTarDefBO;
import kd.epm.epdm.business.di.bo.DIImportModelBO;
import kd.epm.epdm.business.di.bo.DIMembMappingBO;
import kd.epm.epdm.business.di.bo.DIMembMappingValueBO;
import kd.epm.epdm.business.di.bo.DISchemeBO;
import kd.epm.epdm.business.di.bo.DISchemeParamBO;
import kd.epm.epdm.business.di.enums.DISrcrangePresetEnum;
import kd.epm.epdm.business.di.enums.DimMappTypeEnum;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;
import kd.epm.epdm.business.di.util.StringUtils;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.helper.EtlMappingHelper;
import kd.epm.epdm.common.util.IDataModelUtils;

/**
 * 创建DI方案，需要考虑多数据源情况，需要过滤数据源和模型
 */
public abstract class AbstractDISchemeBoService {
    /**
     * Shared logger; addMemberMapping uses it to record the source range ids it finds.
     */
    protected static final Log log = LogFactory.getLog(AbstractDISchemeBoService.class);

    /**
     * Task record read by every builder; set once in the constructor and read-only here.
     */
    protected DynamicObject etlTaskInfo;
    /**
     * Field names used to read mapping entries. These defaults address mapping_entries, and the
     * constructor swaps all nine for their mid2_ counterparts when the task maps from a middle
     * view.
     */
    protected String mappingEntriesName = "mapping_entries";
    protected String srcColumnName = "src_column";
    protected String srcDescColumnName = "src_desc";
    protected String tarColumnName = "tar_column";
    protected String tarDescColumnName = "tar_desc";
    protected String priorityName = "priority";
    protected String fixedValueName = "fixed_value";
    protected String memberMapName = "membermap";
    protected String mappedTypeName = "mappedtype";

    /**
     * The field names must be settled here, before any builder runs, because getMappedType,
     * getMappingSrcColumn and the entry loops all read entries through them.
     */
    public AbstractDISchemeBoService(DynamicObject etlTaskInfo) {
        this.etlTaskInfo = etlTaskInfo;
        if (EtlMappingHelper.isChangeMidView(etlTaskInfo)) {
            mappingEntriesName = "mid_to_tar";
            srcColumnName = "mid2_src_column";
            srcDescColumnName = "mid2_src_desc";
            tarColumnName = "mid2_tar_column";
            tarDescColumnName = "mid2_tar_desc";
            priorityName = "mid2_priority";
            fixedValueName = "mid2_fixed_value";
            memberMapName = "mid2_membermap";
            mappedTypeName = "mid2_mappedtype";
        }
    }

    /**
     * 创建方案对象
     *
     * @return 方案对象
     */
    public DISchemeBO buildDiSchemeBO() {
        DISchemeBO diSchemeBO = new DISchemeBO();
        diSchemeBO.setModel(this.etlTaskInfo.getLong("modeltar_id"));
        diSchemeBO.setBusModel(this.etlTaskInfo.getLong("bizmodeltarid"));
        diSchemeBO.setApp(this.etlTaskInfo.getString("apptar"));
        diSchemeBO.setNumber(this.etlTaskInfo.getString("number"));
        diSchemeBO.setName(this.etlTaskInfo.getString("name"));
        diSchemeBO.setIstarg("NG");
        diSchemeBO.setDatasrctype("2");
        diSchemeBO.setTargtype(this.getTargetType());
        // The default measure and text columns are stored under their middle-table column names,
        // resolved by getMidTableField, rather than as written on the task.
        diSchemeBO.setSinglemetric(this.getMidTableField(this.etlTaskInfo.getString("defaultmeasure")));
        diSchemeBO.setTextfield(this.getMidTableField(this.etlTaskInfo.getString("defaultmeatext")));
        diSchemeBO.setSpecialmappingable(this.etlTaskInfo.getBoolean("specialmapping"));
        diSchemeBO.setStartodefault(this.etlTaskInfo.getBoolean("startodefault"));
        diSchemeBO.setCalculate(false);
        diSchemeBO.setCreator(RequestContext.get().getCurrUserId());
        diSchemeBO.setCreatetime(new Date());
        // Marks the scheme with the multi-data-source middle table the task is running against.
        diSchemeBO.setExtendstable(EPDMETLTaskHelper.getMultiDsMidTableRuning(this.etlTaskInfo));

        diSchemeBO.setDatabase(EPDMConstant.getDBRoute().getRouteKey());

        // Each builder reads etlTaskInfo independently. buildDimMappingList and buildMemMapping
        // walk the same mapping entries, so their keys line up.
        diSchemeBO.setImportModel(this.buildDIImportModelBO());
        diSchemeBO.setBaseAttrList(this.buildBaseAttrList());
        diSchemeBO.setDimMappingList(this.buildDimMappingList());
        diSchemeBO.setMembMappingMap(this.buildMemMapping());
        diSchemeBO.setParamList(this.buildParamList());
        return diSchemeBO;
    }

    /**
     * Picks the target-type code by checking conditions in order. An entries target gives "6". An
     * EMR target gives "3" for a multi model flagged isextmulti and "4" for a relation model. A
     * consolidation (CM) target with a business model gives "2". Anything else gives "1". For
     * example, an EMR multi model with isextmulti false matches neither EMR branch and returns
     * "1".
     */
    protected String getTargetType() {
        if (EPDMETLTaskHelper.isEntriesTarget(this.etlTaskInfo)) {
            return "6";
        }

        String appTar = this.etlTaskInfo.getString("apptar");
        if (AppTypeEnum.EMR.getAppNum().equals(appTar)) {
            DynamicObject bizModel = EPDMETLTaskHelper.qryBizModelById(this.etlTaskInfo.getLong("bizmodeltarid"),
                    AppTypeEnum.EMR.getAppNum());
            if (bizModel != null) {
                String modeltype = bizModel.getString("type");
                if (modeltype.equals(BizModelTypeEnum.MUITL.getValue()) && bizModel.getBoolean("isextmulti")) {
                    return "3";
                } else if (modeltype.equals(BizModelTypeEnum.RELATION.getValue())) {
                    return "4";
                }
            }
        } else if (AppTypeEnum.CM.getAppNum().equals(appTar)) {
            // 合并报表应用
            long bizmodeltarid = this.etlTaskInfo.getLong("bizmodeltarid");
            // A zero business model id means none is set, so a CM task without one falls through
            // to "1".
            if (bizmodeltarid != 0) {
                return "2";
            }
        }
        return "1";
    }
    /**
     * 添加导入
     *
     * @return 导入对象
     */
    protected DIImportModelBO buildDIImportModelBO() {

        // Copies the task's number, name, import mode, target model and business model into the
        // import model. Other dimensions are left as an empty string, while their configured list
        // is loaded by task id, and force-clear is off.
        DIImportModelBO importModelBO = new DIImportModelBO();
        importModelBO.setNumber(etlTaskInfo.getString("number"));
        importModelBO.setName(etlTaskInfo.getString("name"));
        importModelBO.setImportmode(etlTaskInfo.getString("importmode"));
        importModelBO.setOtherdim("");
        importModelBO.setModel(etlTaskInfo.getLong("modeltar_id"));
        importModelBO.setBusmodel(etlTaskInfo.getLong("bizmodeltarid"));
        importModelBO.setForceclear(false);
        importModelBO.setCreator(RequestContext.get().getCurrUserId());
        importModelBO.setCreatedate(new Date());
        importModelBO.setOtherList(DIIntegrationUtil.getOtherDimConfigOnTask(etlTaskInfo.getLong("id")));
        importModelBO.setApp(etlTaskInfo.getString("apptar"));
        return importModelBO;
    }

    /**
     * 添加字段
     *
     * @return 字段list
     */
    protected List<DIBaseAttrBO> buildBaseAttrList() {
        // Adds one system attribute per field of the target data model, taking "field" as the
        // number and "label" as the name. A "$metric$" attribute always comes last. For example,
        // fields a and b yield three attributes: a, b and $metric$. Combo and special dimension
        // mappings refer to $metric$ as an extra source.
        List<DIBaseAttrBO> baseAttrList = new ArrayList<>(16);
        JSONArray fieldsArray = DataModelServiceHelper.get().getDataModelFields(EPDMETLTaskHelper.getTargetDataModel(
                this.etlTaskInfo).getLong("id"));
        for (Object object : fieldsArray) {
            JSONObject jsonObject = (JSONObject)object;
            DIBaseAttrBO baseAttrBO = new DIBaseAttrBO();
            baseAttrBO.setNumber(jsonObject.getString("field"));
            baseAttrBO.setName(jsonObject.getString("label"));
            baseAttrBO.setIssys(true);
            baseAttrBO.setEntitynumber("");
            baseAttrBO.setCreator(RequestContext.get().getCurrUserId());
            baseAttrBO.setCreatetime(new Date());
            baseAttrList.add(baseAttrBO);
        }

        DIBaseAttrBO baseAttrBO = new DIBaseAttrBO();
        baseAttrBO.setNumber("$metric$");
        baseAttrBO.setName("$metric$");
        baseAttrBO.setIssys(true);
        baseAttrBO.setEntitynumber("");
        baseAttrBO.setCreator(RequestContext.get().getCurrUserId());
        baseAttrBO.setCreatetime(new Date());
        baseAttrList.add(baseAttrBO);
        return baseAttrList;
    }

    /**
     * Builds the key "target-source" that serves both as a dimension mapping's number and as a
     * member-mapping map key. COMBO and SPECIAL types append ",$metric$". For example, target
     * entity with sources f1,f2 of type COMBO gives "entity-f1,f2,$metric$".
     */
    private String getDimMappingField(DynamicObject mapping) {
        String tarField = mapping.getString(tarColumnName);
        String srcField = getMappingSrcColumn(mapping);
        String mappedType = this.getMappedType(mapping);
        if (DimMappTypeEnum.COMBO.getCode().equals(mappedType) || DimMappTypeEnum.SPECIAL.getCode().equals(mappedType)) {
            return tarField + "-" + srcField + "," + "$metric$";
        }
        return tarField + "-" + srcField;
    }

    /**
     * For an entries target the source is the target column itself, lower-cased with Locale.ROOT
     * so the result does not depend on the server locale.
     */
    private String getMappingSrcColumn(DynamicObject mapping) {
        if (EPDMETLTaskHelper.isEntriesTarget(this.etlTaskInfo)) {
            return mapping.getString(tarColumnName).toLowerCase(Locale.ROOT);
        }

        String srcField = mapping.getString(srcColumnName);
        // A comma-separated source list is resolved column by column to middle-table names and
        // rejoined in the same order, so "a,b" becomes "midA,midB".
        if (srcField.contains(",")) {
            String[] srcArray = srcField.split(",");
            for (int i = 0; i < srcArray.length; i++) {
                srcArray[i] = this.getMidTableField(srcArray[i]);
            }
            srcField = String.join(",", srcArray);
        } else {
            srcField = this.getMidTableField(srcField);
        }
        return srcField;
    }

    protected String getMidTableField(String fieldName) {
        return EtlMappingHelper.getMidTableField(this.etlTaskInfo, fieldName);
    }

    /**
     * 添加维度列表
     *
     * @return 维度list
     */
    protected List<DIDimMappingBO> buildDimMappingList() {
        // Loads the dimensions of the target link, app, model and business model, and indexes them
        // by number so each target column can find its dimension id and member model. A missing
        // model or business model is passed as an empty number.
        DynamicObject link = this.etlTaskInfo.getDynamicObject("linktar");
        String app = this.etlTaskInfo.getString("apptar");
        DynamicObject modelValue = this.etlTaskInfo.getDynamicObject("modeltar");
        String modelNum = modelValue == null ? "" : modelValue.getString("shownumber");
        DynamicObject bizModelValue = EPDMETLTaskHelper.qryBizModelById(this.etlTaskInfo.getLong("bizmodeltarid"), app);
        String bizModelNum = bizModelValue == null ? "" : bizModelValue.getString("number");
        ArrayList<HashMap> dimsData = EPDMETLTaskHelper.qryDims(link, app, modelNum, bizModelNum);
        Map<String, HashMap> dimMap = new HashMap<>(16);
        // If two dimensions share a number, the later one replaces the earlier in the index.
        dimsData.forEach(d -> dimMap.put(D.s(d.get("number")), d));
        DynamicObjectCollection mappingEntries = etlTaskInfo.getDynamicObjectCollection(mappingEntriesName);
        List<DIDimMappingBO> dimMappingList = new ArrayList<>(16);
        for (DynamicObject mapping : mappingEntries) {
            String tarField = mapping.getString(tarColumnName);
            String tarDesc = mapping.getString(tarDescColumnName);
            String srcField = this.getMappingSrcColumn(mapping);
            String srcDesc;
            // An entries target has no separate source description, so the target description is
            // reused.
            if (EPDMETLTaskHelper.isEntriesTarget(this.etlTaskInfo)) {
                srcDesc = tarDesc;
            } else {
                srcDesc = mapping.getString(srcDescColumnName);
            }

            DIDimMappingBO dimMapping = new DIDimMappingBO();
            String mappedType = this.getMappedType(mapping);
            // A TARGET_DEFAULT mapping has no source side. Its number is just the target column,
            // and its members come from the fixed value set further down.
            if (DimMappTypeEnum.TARGET_DEFAULT.getCode().equals(mappedType)) {
                dimMapping.setNumber(tarField);
                dimMapping.setName(tarDesc);
            } else {
                dimMapping.setNumber(this.getDimMappingField(mapping));
                dimMapping.setName(tarDesc + "-" + srcDesc);
            }
            dimMapping.setCreator(RequestContext.get().getCurrUserId());
            dimMapping.setCreatetime(new Date());
            dimMapping.setMappedtype(mappedType);
            int priority = mapping.getInt(priorityName);
            // A priority left at zero is stored as 1.
            if (priority == 0) {
                priority = 1;
            }
            dimMapping.setPriority(priority);
            dimMapping.setSequence(mapping.getInt("seq"));
            // Adds one source per comma-separated column, numbered from 1. COMBO and SPECIAL types
            // then append $metric$ with the next number. For example, sources "a,b" of type COMBO
            // get a=1, b=2 and $metric$=3, which matches the ",$metric$" suffix that
            // getDimMappingField adds.
            if (StringUtils.isNotEmpty(srcField)) {
                // 增加一个srcBO
                long srcSeq = 1L;
                for (String src : srcField.split(",")) {
                    DIDimMappingSrcBO mappingSrcBO = new DIDimMappingSrcBO();
                    mappingSrcBO.setSrcbyfrom(DIDimMappingBO.TAGBYFROM_OTHER);
                    mappingSrcBO.setSrcdimtype("epdm_dibaseentlist");
                    mappingSrcBO.setSrcdimensionnum(src);
                    mappingSrcBO.setSeq(srcSeq++);
                    dimMapping.getSrcList().add(mappingSrcBO);
                }
                if (DimMappTypeEnum.COMBO.getCode().equals(mappedType) || DimMappTypeEnum.SPECIAL.getCode().equals(mappedType)) {
                    DIDimMappingSrcBO mappingSrcBO = new DIDimMappingSrcBO();
                    mappingSrcBO.setSrcbyfrom(DIDimMappingBO.TAGBYFROM_OTHER);
                    mappingSrcBO.setSrcdimtype("epdm_dibaseentlist");
                    mappingSrcBO.setSrcdimensionnum("$metric$");
                    mappingSrcBO.setSeq(srcSeq++);
                    dimMapping.getSrcList().add(mappingSrcBO);
                }
            }

            long tarNum = 1L;
            // Adds one target per comma-separated target column, numbered from 1. A column with no
            // matching dimension gets an empty member model and dimension id 0.
            for (String tar : tarField.split(",")) {
                DIDimMappingTarBO mappingTarBO = new DIDimMappingTarBO();
                mappingTarBO.setTagbyfrom(DIDimMappingBO.TAGBYFROM_CQ);
                mappingTarBO.setTagdimtype(dimMap.get(tar) == null ? "" : D.s(dimMap.get(tar).get("membermodel")));
                // For an EMR business model flagged isextmulti, a target whose dimension has no
                // member model defaults to "emr_dimension". The business model is queried again
                // for each target column.
                if (AppTypeEnum.EMR.getAppNum().equals(app)) {
                    DynamicObject bizModel = EPDMETLTaskHelper.qryBizModelById(this.etlTaskInfo.getLong("bizmodeltarid"),
                            AppTypeEnum.EMR.getAppNum());
                    if (bizModel != null && bizModel.getBoolean("isextmulti")) {
                        if (StringUtils.isEmpty(mappingTarBO.getTagdimtype())) {
                            mappingTarBO.setTagdimtype("emr_dimension");
                        }
                    }
                }

                mappingTarBO.setTagdimension(dimMap.get(tar) == null ? 0L : D.l(dimMap.get(tar).get("id")));
                mappingTarBO.setTagdimensionnum(tar);
                mappingTarBO.setSeq(tarNum++);

                // A TARGET_DEFAULT mapping gives each target a single default member whose number
                // and name are both the entry's fixed value.
                if (DimMappTypeEnum.TARGET_DEFAULT.getCode().equals(mappedType)) {
                    DIDimMappingTarDefBO tarDefBO = new DIDimMappingTarDefBO();
                    tarDefBO.setTagmemb(1L);
                    tarDefBO.setTargetmemnum(mapping.getString(fixedValueName));
                    tarDefBO.setTagmemname(mapping.getString(fixedValueName));
                    tarDefBO.setSeq(1L);
                    List<DIDimMappingTarDefBO> dimMappingTarDefList = new ArrayList<>(10);
                    dimMappingTarDefList.add(tarDefBO);
                    mappingTarBO.setDimMappingTarDefList(dimMappingTarDefList);
                }

                dimMapping.getTarList().add(mappingTarBO);
            }
            dimMappingList.add(dimMapping);
        }
        return dimMappingList;
    }

    /**
     * 获取成员映射
     *
     * @return 映射对象
     */
    public Map<String, List<DIMembMappingBO>> buildMemMapping() {
        // Builds the member mappings, keyed by getDimMappingField. TARGET_DEFAULT and MEASURE
        // entries are skipped. An entry without a member map gets at most a default wildcard
        // mapping. An entry with a member map has its groups loaded. If two entries produce the
        // same key, the later one replaces the earlier.
        Map<String, List<DIMembMappingBO>> mappingMap = new HashMap<>(16);
        DynamicObjectCollection mappingEntries = etlTaskInfo.getDynamicObjectCollection(mappingEntriesName);
        for (DynamicObject mapping : mappingEntries) {
            String mappedType = this.getMappedType(mapping);
            if (DimMappTypeEnum.TARGET_DEFAULT.getCode().equals(mappedType) || DimMappTypeEnum.MEASURE.getCode().equals(
                    mappedType)) {
                continue;
            }
            String tarField = mapping.getString(tarColumnName);
            String srcField = this.getMappingSrcColumn(mapping);
            DynamicObject memberMap = mapping.getDynamicObject(memberMapName);
            if (memberMap == null) {
                // 映射关系为一对一，则补一条默认的成员映射关系，否则没有
                this.addDefaultMemberMapping(mappingMap, tarField, srcField, mapping);
            } else {
                this.addMemberMapping(mappingMap, memberMap.getLong("id"), mapping);
            }
        }
        return mappingMap;
    }

    /**
     * Builds the filter for the source ranges of a member map. srcfields must equal the entry's
     * raw source column, not its middle-table name, either alone or with ",$metric$" appended,
     * matching the combo and special key form.
     */
    public QFilter getRangeFilterByMemberMap(DynamicObject mapping) {
        String srcField = mapping.getString(srcColumnName);
        // 维度映射，判断srcField也就是srcfields和数据源和模型，满足条件，才生成scheme,否则不会有
        QFilter srcFieldFilter = new QFilter("srcfields", "in", Lists.newArrayList(srcField,
                        srcField + "," + "$metric$"));
        QFilter srcModelFilter = null;
        // With multiple data sources, a range must belong to the task's source model. A BGMD
        // source also needs the source business model, and an EMR source also needs the source
        // data model. Otherwise only the source data model is compared.
        if (EPDMETLTaskHelper.isMultiDsSrc(this.etlTaskInfo)) {
            // 判断数据源&模型
            srcModelFilter = new QFilter("model", "=", IDataModelUtils.getEntityValue(etlTaskInfo, "modelsrc", "id"));

            String appSrc = this.etlTaskInfo.getString("appsrc");
            if (AppTypeEnum.BGMD.getAppNum().equalsIgnoreCase(appSrc)) {
                srcModelFilter.and("bizmodel", "=", IDataModelUtils.getObjectValue(etlTaskInfo, "bizmodelsrcid"));
            } else if (AppTypeEnum.EMR.getAppNum().equalsIgnoreCase(appSrc)) {
                srcModelFilter.and("srcmodel.id", "=", IDataModelUtils.getEntityValue(etlTaskInfo, "datamodesrc",
                        "id"));
            }
        } else {
            srcModelFilter = new QFilter("srcmodel.id", "=", IDataModelUtils.getEntityValue(etlTaskInfo, "datamodesrc",
                    "id"));
        }

        // In middle-view mode the member map also holds first-layer ranges, so the matched
        // first-layer source fields and the middle data model are added as alternatives.
        if (EtlMappingHelper.isChangeMidView(etlTaskInfo)) {
            // 第二层映射中间表，已经存在在成员映射中了，这里就把第一层的源端和中间表，以及第二层匹配到的类型，也加进去
            String srcNew = EtlMappingHelper.matchSrcFieldFromMidMapping(etlTaskInfo, srcField);
            srcFieldFilter.or("srcfields", "in", Lists.newArrayList(srcNew, srcNew + "," + "$metric$"));

            srcModelFilter.or("srcmodel.id", "=", IDataModelUtils.getEntityValue(etlTaskInfo, "datamodelmid", "id"));
        }

        QFilter rangeFilter = srcFieldFilter.and(srcModelFilter);

        // A one-to-one mapping also accepts the preset Public range as an alternative to the
        // ranges matched above.
        if (isOneToOneMapping(mapping, srcField)) {
            // 如果是一对一的映射关系，需要判断1对1维度成员的范围
            QFilter publicRangeFilter = new QFilter("number", "=", DISrcrangePresetEnum.Public.getNumber())
                    .and("ispreset", "=", "1");
            rangeFilter = rangeFilter.or(publicRangeFilter);
        }

        return rangeFilter;
    }

    /**
     * Loads the groups of one member map and converts each into a DIMembMappingBO. Whenever the
     * range query or the group load comes back empty, it falls back to addDefaultMemberMapping,
     * which only adds something for one-to-one mappings.
     */
    protected void addMemberMapping(Map<String, List<DIMembMappingBO>> mappingMap, Long memberMapId,
                                    DynamicObject mapping) {
        String srcField = this.getMappingSrcColumn(mapping);
        String tarField = mapping.getString(tarColumnName);
        List<Long> rangeIdList = DIMemberMapHelper.get().querySrcRangesIds(memberMapId, null,
                this.getRangeFilterByMemberMap(mapping));
        log.info("DISchemeBOService.addMemberMapping rangeIdList:{}", rangeIdList);
        if (CollectionUtils.isEmpty(rangeIdList)) {
            // 如果查询出来rangeIdList为空，则补一条源端“*”的映射关系
            this.addDefaultMemberMapping(mappingMap, tarField, srcField, mapping);
            return;
        }
        // 获取成员映射
        List<DynamicObject> memberList = DIMemberMapHelper.get().loadGroupmap(rangeIdList);
        if (CollectionUtils.isEmpty(memberList)) {
            // 如果查询出分组为空，则补一条源端“*”的映射关系
            this.addDefaultMemberMapping(mappingMap, tarField, srcField, mapping);
            return;
        }
        List<DIMembMappingBO> membMappingBOList = new ArrayList<>(10);
        // The list is put into the map before it is filled, so every group added below is already
        // visible under the dimension mapping key.
        mappingMap.put(this.getDimMappingField(mapping), membMappingBOList);
        for (DynamicObject member : memberList) {
            DIMembMappingBO membMappingBO = new DIMembMappingBO();
            membMappingBOList.add(membMappingBO);
            membMappingBO.setOrder(member.getInt("order"));
            // Weight is stored as a string and parsed here. A non-numeric value makes
            // Double.parseDouble throw NumberFormatException.
            membMappingBO.setWeight(Double.parseDouble(member.getString("weight")));
            membMappingBO.setCalculate(member.getInt("computeoprt"));
            membMappingBO.setLevel(member.getInt("level"));
            membMappingBO.setDseq(member.getInt("dseq"));
            membMappingBO.setCreator(RequestContext.get().getCurrUserId());
            membMappingBO.setCreatetime(new Date());
            membMappingBO.setId(member.getLong("id"));
            List<DIMembMappingValueBO> targetValue = new ArrayList<>(10);
            for (DynamicObject tar : member.getDynamicObjectCollection("isgrouptargmapentry")) {
                DIMembMappingValueBO targetValueBO = new DIMembMappingValueBO();
                targetValue.add(targetValueBO);
                targetValueBO.setName(tar.getString("tarmembname"));
                targetValueBO.setNumber(tar.getString("tarmembnumber"));
                targetValueBO.setSeq(tar.getInt("seq"));
            }
            List<DIMembMappingValueBO> sourceValue = new ArrayList<>(10);
            DynamicObjectCollection srcCollection = member.getDynamicObjectCollection("isgroupsrcmapentry");
            // Groups the source entries by source dimension. Each dimension becomes one source
            // value, which takes seq, scope and name from its first entry and a number that
            // DIIntegrationUtil.getSrcNumber combines from all of that dimension's entries.
            Map<Long, List<DynamicObject>> srcMap = new HashMap<>(16);
            for (DynamicObject src : srcCollection) {
                Long srcDimensionId = src.getLong("srcdimension");
                if (srcMap.containsKey(srcDimensionId)) {
                    srcMap.get(srcDimensionId).add(src);
                } else {
                    srcMap.put(srcDimensionId, Lists.newArrayList(src));
                }
            }
            for (Map.Entry<Long, List<DynamicObject>> entry : srcMap.entrySet()) {
                List<DynamicObject> srcList = srcMap.get(entry.getKey());
                DIMembMappingValueBO sourceValueBO = new DIMembMappingValueBO();
                sourceValue.add(sourceValueBO);
                sourceValueBO.setSeq(srcList.get(0).getInt("seq"));
                sourceValueBO.setScope(srcList.get(0).getString("scope"));
                sourceValueBO.setName(srcList.get(0).getString("srcmembname"));
                sourceValueBO.setNumber(DIIntegrationUtil.getSrcNumber(srcList));
            }

            // HashMap iteration order is arbitrary, so both value lists are sorted by seq to
            // restore the configured order.
            sourceValue.sort((o1, o2) -> Integer.compare(o1.getSeq(), o2.getSeq()));
            targetValue.sort((o1, o2) -> Integer.compare(o1.getSeq(), o2.getSeq()));

            membMappingBO.setTargetValue(targetValue);
            membMappingBO.setSourceValue(sourceValue);
        }
    }

    /**
     * Adds a catch-all mapping, but only for one-to-one mappings. It holds one member mapping with
     * id 0, weight 1.0 and order, calculation, level and dseq all set to 1. That mapping maps "*"
     * on each source column to "*" on each target column.
     */
    protected void addDefaultMemberMapping(Map<String, List<DIMembMappingBO>> mappingMap, String tarField,
                                           String srcField, DynamicObject mapping) {
        if (!this.isOneToOneMapping(mapping, srcField)) {
            return;
        }
        List<DIMembMappingBO> membMappingBOList = new ArrayList<>(10);
        DIMembMappingBO membMappingBO = new DIMembMappingBO();
        membMappingBOList.add(membMappingBO);
        mappingMap.put(getDimMappingField(mapping), membMappingBOList);
        membMappingBO.setOrder(1);
        membMappingBO.setWeight(1.0);
        membMappingBO.setCalculate(1);
        membMappingBO.setLevel(1);
        membMappingBO.setDseq(1);
        membMappingBO.setCreator(RequestContext.get().getCurrUserId());
        membMappingBO.setCreatetime(new Date());
        membMappingBO.setId(0L);
        List<DIMembMappingValueBO> targetValue = new ArrayList<>(10);

        for (String tar : tarField.split(",")) {
            DIMembMappingValueBO targetValueBO = new DIMembMappingValueBO();
            targetValue.add(targetValueBO);
            // Each target value is named after its target column and uses "*" as the member
            // number. All of them get seq 1.
            targetValueBO.setName(tar);
            targetValueBO.setNumber("*");
            targetValueBO.setSeq(1);
        }

        List<DIMembMappingValueBO> sourceValue = new ArrayList<>(10);
        // Source values get the "*" wildcard per source column, and their seq is left unset.
        for (String src : srcField.split(",")) {
            DIMembMappingValueBO sourceValueBO = new DIMembMappingValueBO();
            sourceValue.add(sourceValueBO);
            sourceValueBO.setName(src);
            sourceValueBO.setNumber("*");
        }

        membMappingBO.setTargetValue(targetValue);
        membMappingBO.setSourceValue(sourceValue);
    }

    /**
     * Counts as one-to-one when the type is SIMPLE, EXDEND or MEASURE and there is a single source
     * column. For example, "a" of type SIMPLE is one-to-one, while "a,b" is not. An empty source
     * also splits to one element, so it counts as one-to-one.
     */
    protected boolean isOneToOneMapping(DynamicObject mapping, String srcField) {
        String mappedType = this.getMappedType(mapping);
        List<String> defaultMapList = Lists.newArrayList(DimMappTypeEnum.SIMPLE.getCode(),
                DimMappTypeEnum.EXDEND.getCode(),
                DimMappTypeEnum.MEASURE.getCode());
        if (!defaultMapList.contains(mappedType)) {
            return false;
        }

        if (srcField.split(",").length > 1) {
            return false;
        }
        return true;
    }

    /**
     * In entries-target mode every entry is treated as SIMPLE, whatever its stored type. As a
     * result buildMemMapping skips none of them, and any entry with a single source column counts
     * as one-to-one.
     */
    protected String getMappedType(DynamicObject mapping) {
        if (EPDMETLTaskHelper.isEntriesTarget(this.etlTaskInfo)) {
            return DimMappTypeEnum.SIMPLE.getCode();
        }
        return mapping.getString(mappedTypeName);
    }

    /**
     * 添加参数
     *
     * @return 参数list
     */
    protected List<DISchemeParamBO> buildParamList() {
        // 默认无参数
        return new ArrayList<>(10);
    }

}
