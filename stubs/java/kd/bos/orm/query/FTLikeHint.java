// Stand-in for the platform's full-text "ftlike" hint.
package kd.bos.orm.query;

public class FTLikeHint extends QFilterHint {
}
