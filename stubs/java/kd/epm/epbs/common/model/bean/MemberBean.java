// Stand-in for the base-services module's dimension member.
package kd.epm.epbs.common.model.bean;

public class MemberBean extends AbstractBean {

    public MemberBean(Long id, String number, String name) {
        super(id, number, name);
    }
}
