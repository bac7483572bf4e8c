// Stand-in for the platform's "like" hint: which sides the UI wrapped with '%'.
package kd.bos.orm.query;

public class LikeHint extends QFilterHint {
    private final boolean appendLeftPercent;
    private final boolean appendRightPercent;

    public LikeHint(boolean appendLeftPercent, boolean appendRightPercent) {
        this.appendLeftPercent = appendLeftPercent;
        this.appendRightPercent = appendRightPercent;
    }

    public boolean isAppendLeftPercent() {
        return appendLeftPercent;
    }

    public boolean isAppendRightPercent() {
        return appendRightPercent;
    }
}
