/*
 * Plain bean for one row of a result filter. It holds the compared field with its display name and
 * data type, the comparison type and value, the brackets around the condition and the link to the
 * next condition. The getters and setters contain no logic.
 */
package kd.epm.epdm.business.etl.vo;

/**
 * 结果行过滤的一个条件，以JSON列表存于任务的 result_filter_script_tag
 */
public class ResultFilterRange {

    /**
     * Row id, which defaults to 0 when it is not set.
     */
    private long id;

    /**
     * Bracket text written before this condition; rightBracket holds the text written after it.
     */
    private String leftBracket;

    private String rightBracket;

    private String field;

    private String name;

    private String dataType;

    /**
     * Comparison operator code, kept as text together with the value it compares against.
     */
    private String compareType;

    private String value;

    /**
     * 与下一个条件的连接：and / or
     */
    private String link;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
