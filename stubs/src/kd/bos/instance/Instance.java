// Stand-in for the kd.bos platform class, which can't be had here: facts about the running instance.
package kd.bos.instance;

/**
 * The running application instance.
 */
public class Instance {

    /** System property appName, "lbht-contract" when unset. */
    public static String getAppName() {
        return System.getProperty("appName", "lbht-contract");
    }
}
