// Stand-in for the SDK's parameter of the per-row account-name export extension.
package kd.sdk.epm.epml.balance.bean;

import java.util.List;
import java.util.Map;

import com.google.common.collect.Table;

import org.apache.poi.xssf.streaming.SXSSFCell;

public class BRowSetAccNameParam {
    private Object row;
    private SXSSFCell cell;
    private String accNumber;
    private String entity;
    private List<Runnable> setAccName;
    private Map<String, String> accNumberNameMap;
    private Table<String, String, String> accEntityTable;

    public void setRow(Object row) {
        this.row = row;
    }

    public void setCell(SXSSFCell cell) {
        this.cell = cell;
    }

    public void setAccNumber(String accNumber) {
        this.accNumber = accNumber;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public void setSetAccName(List<Runnable> setAccName) {
        this.setAccName = setAccName;
    }

    public void setAccNumberNameMap(Map<String, String> accNumberNameMap) {
        this.accNumberNameMap = accNumberNameMap;
    }

    public void setAccEntityTable(Table<String, String, String> accEntityTable) {
        this.accEntityTable = accEntityTable;
    }
}
