/*
 * Holds a data model's id, number and name, fixed at construction, plus an MDModel that stays null
 * until setmDModel is called and can be replaced later.
 */
package kd.epm.epdm.business.datamodel.bean;

import kd.epm.epdm.business.di.membermap.model.MDModel;

/**
 * 数据模型（含多维模型扩展信息）
 */
public class DataModelBean {

    private final Long id;
    private final String number;
    private final String name;
    private MDModel mDModel;

    public DataModelBean(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public MDModel getmDModel() {
        return mDModel;
    }

    public void setmDModel(MDModel mDModel) {
        this.mDModel = mDModel;
    }
}
