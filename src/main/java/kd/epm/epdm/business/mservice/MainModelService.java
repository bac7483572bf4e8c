/*
 * Reads and saves a data model's main model. fields resolves the main model id for a data model
 * and returns its field rows as plain maps, answering 404 when neither record exists. save creates
 * or updates the main model record, then passes its id and the detail rows to
 * MainModelCreateServiceHelper.savePresets. No state is kept between calls.
 */
package kd.epm.epdm.business.mservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.etl.helper.MainModelCreateServiceHelper;

/**
 * 主模型服务(epm/epdm/MainModelService)：读取、保存主模型（epdm_datamodel）及其字段行（epdm_dm_preset）
 */
public class MainModelService {

    /**
     * Serves as both the selected columns and the keys of each returned map, so adding a name adds
     * it to the query and to the output.
     */
    private static final String[] FIELD_COLS = {"field", "srcfield", "content", "datatype", "datalen", "required", "isprimary"};

    /**
     * 数据模型（params.model）的主模型字段行，按顺序；数据模型不存在时失败
     */
    public EPDMDataResponse<List<Map<String, Object>>> fields(Map<String, Object> params) {
        long model = D.l(params.get("model"));
        // When no main model is mapped for the data model, the data model's own id is used.
        long mainId = DataModelPresetHelper.getDataModelMainIdMap(Collections.singletonList(model)).getOrDefault(model, model);
        // Fails only when neither record exists; either one is enough to continue.
        if (!QueryServiceHelper.exists("epdm_dm", model) && !QueryServiceHelper.exists(EpdmDatamodelEnum.getFormId(), mainId)) {
            return new EPDMDataResponse<>(404, "Data model " + model + " does not exist.");
        }
        List<Map<String, Object>> fields = new ArrayList<>();
        // Rows are ordered by dseq, so the list keeps that order even though each row's map is an
        // unordered HashMap. No rows gives 200 with an empty list.
        for (DynamicObject row : QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), String.join(",", FIELD_COLS),
                new QFilter(EpdmDmPresetEnum.mainmodel.s(), "=", mainId).toArray(), EpdmDmPresetEnum.dseq.s())) {
            Map<String, Object> field = new HashMap<>();
            for (String col : FIELD_COLS) {
                field.put(col, row.get(col));
            }
            fields.add(field);
        }
        return new EPDMDataResponse<>(200, "", fields);
    }

    /**
     * 保存主模型（number、name、type、table、appid）并以details（Y/N标记的列定义，resMainId为主模型id）重建字段行
     */
    @SuppressWarnings("unchecked")
    public EPDMDataResponse<Map<String, Object>> save(Map<String, Object> params) {
        List<Map<String, Object>> details = (List<Map<String, Object>>) params.get("details");
        // The id comes from the first detail's resMainId. With no details it is 0, and a new
        // record is always created.
        long id = details == null || details.isEmpty() ? 0L : D.l(details.get(0).get("resMainId"));
        DynamicObject main = id == 0L ? null : BusinessDataServiceHelper.loadSingle(id, EpdmDatamodelEnum.getFormId());
        // A nonzero id that loads nothing still creates a new record, reusing that id.
        if (main == null) {
            main = BusinessDataServiceHelper.newDynamicObject(EpdmDatamodelEnum.getFormId());
            main.set(EpdmDatamodelEnum.id.s(), id == 0L ? ID.genLongId() : id);
        }
        for (EpdmDatamodelEnum key : new EpdmDatamodelEnum[]{EpdmDatamodelEnum.number, EpdmDatamodelEnum.name,
                EpdmDatamodelEnum.type, EpdmDatamodelEnum.table, EpdmDatamodelEnum.appid}) {
            // A key missing from params is written as null, overwriting the stored value on an
            // existing record.
            main.set(key.s(), params.get(key.s()));
        }
        // Exceptions here and below are not caught, so they reach the caller instead of becoming a
        // non-200 response.
        SaveServiceHelper.save(new DynamicObject[]{main});
        long mainId = main.getLong(EpdmDatamodelEnum.id.s());
        List<Map<String, Object>> cols = new ArrayList<>();
        for (Map<String, Object> detail : details == null ? Collections.<Map<String, Object>>emptyList() : details) {
            // Copied so that replacing required and isprimary leaves the caller's maps unchanged.
            Map<String, Object> col = new HashMap<>(detail);
            col.put("required", D.x(detail.get("required")));
            col.put("isprimary", D.x(detail.get("isprimary")));
            cols.add(col);
        }
        MainModelCreateServiceHelper.savePresets(mainId, mainId, cols);
        return new EPDMDataResponse<>(200, "", Collections.singletonMap("id", mainId));
    }
}
