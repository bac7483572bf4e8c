// Stand-in for the platform's multi-language text: values by locale ("zh_CN", "en_US"), read in the context's language.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    @Override
    public String getLocaleValue() {
        String v = get(RequestContext.get().getLang());
        if (v == null && !isEmpty()) {
            v = get("zh_CN") != null ? get("zh_CN") : values().iterator().next();
        }
        return v;
    }

    @Override
    public void setLocaleValue(String value) {
        put(RequestContext.get().getLang(), value);
    }

    public String getLocaleValue_en() {
        return get("en_US");
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
