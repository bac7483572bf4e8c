// Stand-in for the base-services rule scope of one dimension or field (JSON bean).
package kd.epm.epbs.business.rules.models;

import java.util.List;

public class RuleScopeDim {
    private String id;
    private String number;
    private String name;
    private String fieldNumber;
    private List<RuleMember> members;
    private List<RuleMember> excepts;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public List<RuleMember> getMembers() {
        return members;
    }

    public void setMembers(List<RuleMember> members) {
        this.members = members;
    }

    public List<RuleMember> getExcepts() {
        return excepts;
    }

    public void setExcepts(List<RuleMember> excepts) {
        this.excepts = excepts;
    }
}
