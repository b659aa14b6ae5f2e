// Stand-in for the kd.bos platform class, which can't be had here: app parameters, a map per app and org, in memory.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    private static final Map<String, Map<String, Object>> PARAMS = new ConcurrentHashMap<>();

    /** The host's part: sets the parameters of an app and org. */
    public static void saveAppParameter(AppParam appParam, Map<String, Object> params) {
        PARAMS.put(appParam.toString(), new HashMap<>(params));
    }

    /** A copy of the parameters; empty when none were set. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        Map<String, Object> params = PARAMS.get(appParam.toString());
        return params == null ? new HashMap<>() : new HashMap<>(params);
    }
}
