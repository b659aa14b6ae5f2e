package lbht.contract.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The field rows of a query template (fxyz_query_templete), read from its entry fxyz_entryentity:
 * fxyz_propname (property path), fxyz_paramname (parameter name) and fxyz_level (its level).
 */
public class ApiModel {
    private final Set<String> selectSet = new LinkedHashSet<>();
    private final List<ApiResponseModel> responseList = new ArrayList<>();

    public ApiModel(DynamicObject template) {
        for (DynamicObject row : template.getDynamicObjectCollection("fxyz_entryentity")) {
            String propName = row.getString("fxyz_propname");
            selectSet.add(propName);
            responseList.add(new ApiResponseModel(propName, row.getString("fxyz_paramname"), Integer.parseInt(row.getString("fxyz_level"))));
        }
    }

    /** The property paths, in row order, without repeats. */
    public Set<String> getSelectSet() {
        return selectSet;
    }

    /** One model per row, in row order. */
    public List<ApiResponseModel> getResponseList() {
        return responseList;
    }
}
