// Stand-in for the base-services bean of a multi-table (union) business model to create.
package kd.epm.epbs.business.model.bizmodel.combination;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class UnionModelBean implements Serializable {
    private final long linkId;
    private final Long groupId;
    private final String number;
    private final LocaleString name;

    public UnionModelBean(long linkId, Long groupId, String number, LocaleString name) {
        this.linkId = linkId;
        this.groupId = groupId;
        this.number = number;
        this.name = name;
    }
}
