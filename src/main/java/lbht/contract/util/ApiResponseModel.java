package lbht.contract.util;

/**
 * One field row of a query template: the bill property path, the parameter name it is returned
 * under, and the level it sits at (1 for the bill and its referenced records, 2 inside an entry).
 */
public class ApiResponseModel {
    private final String propName;
    private final String paramName;
    private final int level;

    public ApiResponseModel(String propName, String paramName, int level) {
        this.propName = propName;
        this.paramName = paramName;
        this.level = level;
    }

    /** The property path, e.g. "fxyz_entry.fxyz_qty". */
    public String getPropName() {
        return propName;
    }

    public String getParamName() {
        return paramName;
    }

    public int getLevel() {
        return level;
    }
}
