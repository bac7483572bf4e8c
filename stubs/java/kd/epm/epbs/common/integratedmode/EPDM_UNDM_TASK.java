// Stand-in for the base-services module's storage scheme of an integrated model: its design and deploy/run states.
package kd.epm.epbs.common.integratedmode;

public class EPDM_UNDM_TASK {
    private String linkedModeId;
    private String content;
    private String depstatus;
    private String runstatus;

    /** Id of the data model the scheme belongs to. */
    public String getLinkedModeId() { return linkedModeId; }

    public void setLinkedModeId(String linkedModeId) { this.linkedModeId = linkedModeId; }

    /** The design (UiData) as JSON. */
    public String getContent() { return content; }

    public void setContent(String content) { this.content = content; }

    public String getDepstatus() { return depstatus; }

    public void setDepstatus(String depstatus) { this.depstatus = depstatus; }

    public String getRunstatus() { return runstatus; }

    public void setRunstatus(String runstatus) { this.runstatus = runstatus; }
}
