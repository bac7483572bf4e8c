// Stand-in for the base-services module's multi-language text of an enum or message (text, resource key, project).
package kd.epm.epbs.common.enums;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge implements Serializable {
    private final String text;
    private final String key;
    private final String project;
    private final Object[] args;

    public MultiLangEnumBridge(String text, String key, String project) {
        this(text, key, project, new Object[0]);
    }

    public MultiLangEnumBridge(String text, String key, String project, Object[] args) {
        this.text = text;
        this.key = key;
        this.project = project;
        this.args = args;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, key, project, args);
    }

    public LocaleString getLocaleString() {
        return new LocaleString(loadKDString());
    }

    @Override
    public String toString() {
        return loadKDString();
    }
}
