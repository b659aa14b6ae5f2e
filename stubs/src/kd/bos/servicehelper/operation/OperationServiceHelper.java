// Stand-in for the kd.bos platform class, which can't be had here: runs no operation plug-in, only records each operation asked for.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;

public class OperationServiceHelper {
    private static final List<String> EXECUTED = Collections.synchronizedList(new ArrayList<>());

    public static void executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        EXECUTED.add(operationKey + " " + entityNumber + " " + Arrays.toString(pks));
    }

    /** The operations asked for, as "operation entity [pks]". */
    public static List<String> getExecutedOperations() {
        return EXECUTED;
    }
}
