// Stand-in for the platform's resource manager: returns the given text, formatted with its arguments.
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * This stub never uses key or resource, so the text comes back untranslated, unlike the
     * platform, which looks up the translation for the current language.
     */
    public static String loadKDString(String text, String key, String resource, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
