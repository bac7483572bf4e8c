// Stand-in for the platform's parameters of a list (or F7 selection list) to show.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect = true;
    private boolean showTitle = true;
    private boolean showApproved;
    private boolean showUsed;
    private boolean showFrequent;
    private boolean hasRight;
    private int f7Style;
    private long useOrgId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() { return billFormId; }

    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }

    public boolean isLookUp() { return lookUp; }

    public void setLookUp(boolean lookUp) { this.lookUp = lookUp; }

    public boolean isMultiSelect() { return multiSelect; }

    public void setMultiSelect(boolean multiSelect) { this.multiSelect = multiSelect; }

    public void setShowTitle(boolean showTitle) { this.showTitle = showTitle; }

    public void setShowApproved(boolean showApproved) { this.showApproved = showApproved; }

    public void setShowUsed(boolean showUsed) { this.showUsed = showUsed; }

    public void setShowFrequent(boolean showFrequent) { this.showFrequent = showFrequent; }

    public void setHasRight(boolean hasRight) { this.hasRight = hasRight; }

    public void setF7Style(int f7Style) { this.f7Style = f7Style; }

    public long getUseOrgId() { return useOrgId; }

    public void setUseOrgId(long useOrgId) { this.useOrgId = useOrgId; }

    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }
}
