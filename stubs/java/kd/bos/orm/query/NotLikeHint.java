// Stand-in for the platform's "not like" hint.
package kd.bos.orm.query;

public class NotLikeHint extends LikeHint {

    public NotLikeHint(boolean appendLeftPercent, boolean appendRightPercent) {
        super(appendLeftPercent, appendRightPercent);
    }
}
