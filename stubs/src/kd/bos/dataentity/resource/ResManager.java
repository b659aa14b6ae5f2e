// Stand-in for the kd.bos platform class, which can't be had here: localized texts, here always the given text.
package kd.bos.dataentity.resource;

/**
 * Localized resource texts. There are no resource bundles here, so the default text is returned.
 */
public class ResManager {

    public static String loadKDString(String text, String resId, String project) {
        return text;
    }
}
