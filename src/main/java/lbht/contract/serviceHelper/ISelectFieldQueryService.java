/*
 * Declares loading the mapped template fields for one bill, chosen by group, bill type and bill
 * key.
 */
package lbht.contract.serviceHelper;

import java.util.Map;

/**
 * @Description: 自定义查询模板接口
 */
public interface ISelectFieldQueryService {
    public Map<String, Object> getSelectField(String group, String billType, String billKey);
}
