package lbht.contract.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.common.exception.OpenApiException;

/**
 * The field rows of a query template (fxyz_query_templete), read from its entry fxyz_entryentity:
 * fxyz_propname (property path), fxyz_paramname (parameter name) and fxyz_level (a number or
 * numeric text). Rows without a property path are skipped; names are trimmed.
 */
public class ApiModel {
    private final Set<String> selectSet = new LinkedHashSet<>();
    private final List<ApiResponseModel> responseList = new ArrayList<>();

    /** Reads the template's rows; a missing or non-numeric level throws OpenApiException. */
    public ApiModel(DynamicObject template) {
        DynamicObjectCollection rows = template.getDynamicObjectCollection("fxyz_entryentity");
        for (DynamicObject row : rows == null ? new ArrayList<DynamicObject>() : rows) {
            String propName = row.getString("fxyz_propname");
            if (propName == null || propName.trim().isEmpty()) {
                continue;
            }
            propName = propName.trim();
            String paramName = row.getString("fxyz_paramname");
            Object level = row.get("fxyz_level");
            String text = level == null ? "" : level.toString().trim();
            int value;
            try {
                value = level instanceof Number ? ((Number) level).intValue() : new BigDecimal(text).intValue();
            } catch (NumberFormatException e) {
                throw new OpenApiException("属性 %s 的层级无效: %s", propName, text);
            }
            selectSet.add(propName);
            responseList.add(new ApiResponseModel(propName, paramName == null ? null : paramName.trim(), value));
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
