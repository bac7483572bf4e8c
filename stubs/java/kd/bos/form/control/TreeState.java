// Stand-in for the platform's state of a tree control (its focused node).
package kd.bos.form.control;

public class TreeState {
    private String focusNodeId;

    public String getFocusNodeId() { return focusNodeId; }
}
