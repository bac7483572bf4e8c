/*
 * Immutable holder of the column keys that one filter-condition entry uses. Every key is set once
 * in the constructor and only read afterwards.
 */
package kd.epm.epdm.business.vo;

/**
 * 过滤条件分录的列标识，"emptyfield" 表示该分录没有此列
 */
public class FilterEntityKey {

    private final String field;
    private final String compareType;
    private final String link;
    private final String value;
    private final String dataType;
    private final String leftBracket;
    private final String rightBracket;
    private final String isVar;

    /**
     * Arguments are stored as given. No null check or emptyfield check is made, so the getters
     * return such values unchanged.
     */
    public FilterEntityKey(String field, String compareType, String link, String value, String dataType,
                           String leftBracket, String rightBracket, String isVar) {
        this.field = field;
        this.compareType = compareType;
        this.link = link;
        this.value = value;
        this.dataType = dataType;
        this.leftBracket = leftBracket;
        this.rightBracket = rightBracket;
        this.isVar = isVar;
    }

    public String getField() {
        return field;
    }

    public String getCompareType() {
        return compareType;
    }

    public String getLink() {
        return link;
    }

    public String getValue() {
        return value;
    }

    public String getDataType() {
        return dataType;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public String getIsVar() {
        return isVar;
    }
}
