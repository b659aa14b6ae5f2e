/*
 * Builds a field-to-value map for one bill from a query template. The single fxyz_query_templete
 * row that matches the contract type and group decides which fields are selected and how they are
 * renamed in the result. The same select set drives both the load of the bill by contract number
 * and the prefix grouping that PropertyHandleUtil needs to flatten entry fields into one map per
 * row. Only the first row is mapped through DataMappingUtil. Having no template, several templates
 * or no matching bill all give null.
 */
package lbht.contract.serviceHelper;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.util.ComparatorUtil;
import kd.bos.openapi.handle.PropertyHandleUtil;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import lbht.contract.util.ApiModel;
import lbht.contract.util.DataMappingUtil;

/**
 * @Description: 自定义查询模板接口
 */
public class SelectFieldQueryServiceImpl implements ISelectFieldQueryService {

    /**
     * 根据单据类型获取查询模板的自定义字段
     * @param group           参数对应分组
     * @param billType        单据类型
     * @param billKey         单据主键
     * @return Map<String, Object>
     */
    @Override
    public Map<String, Object> getSelectField (String group, String billType, String billKey) {
        // 构建查询串
        QFilter[] qFilters = {
                new QFilter("fxyz_contract.number", QCP.equals, billType)
                        .and(new QFilter("group.number", QCP.equals, group))
        };

        // Only ids are loaded at this point. The full template is reloaded below so that ApiModel
        // can read its select and response settings.
        DynamicObject[] list = BusinessDataServiceHelper.load("fxyz_query_templete", "id", qFilters);
        // Zero matches and more than one match are both treated as not configured, and both return
        // null.
        if(list != null && list.length == 1) {
            DynamicObject field = list[0];
            //获取加载查询模板的实体对象
            field = BusinessDataServiceHelper.loadSingle(field.getLong("id"), "fxyz_query_templete");
            //字段传入数据封装
            ApiModel apiModel = new ApiModel(field);
            // The prefix groups are derived from the same select list that is passed to the load
            // below, so the grouped names and the loaded fields always agree.
            Map<String, Set<String>> prefixMap = this.getPrefixMap(ComparatorUtil.getSelect(apiModel.getSelectSet()));

            //查询数据构建
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                    billType,
                    String.join(",", ComparatorUtil.getSelect(apiModel.getSelectSet())),
                    new QFilter[] { new QFilter("fxyz_contractno", QCP.equals, billKey) }
            );

            //将查询结果转换成Map<String flieldName, String value>
            List<Map<String, Object>> rows = PropertyHandleUtil.toMapListRoot(billType, "$", dynamicObjects, prefixMap);

            // If several bills share the contract number, only the first returned row is mapped
            // and the rest are dropped.
            if(null != rows && rows.size() > 0) {
                //映射
                return DataMappingUtil.mappingResult(rows.get(0), apiModel.getResponseList());
            } else {
                return null;
            }

        } else {
            return null;
        }

    }

    /**
     * 按最后一个"."前的前缀对字段分组，无前缀的字段归入"$"
     * @param newSelectSet        字段属性集合
     * @return Map<String, Set<String>>
     */
    private Map<String, Set<String>> getPrefixMap(Set<String> newSelectSet) {
        // Names are sorted before grouping, and LinkedHashMap with LinkedHashSet keeps that
        // comparator order. If the same short name appears twice under one prefix, it is kept only
        // once.
        return newSelectSet.stream().sorted(ComparatorUtil.getStringComparator()).collect(Collectors.groupingBy((it) -> {
            // Example: "fxyz_entry.fxyz_qty" goes under key "fxyz_entry" as "fxyz_qty"; "billno"
            // goes under "$" as "billno".
            int endIndex = it.lastIndexOf('.');
            return endIndex != -1 ? it.substring(0, endIndex) : "$";
        }, LinkedHashMap::new, Collectors.mapping((it) -> {
            int indexOf = it.lastIndexOf('.');
            return indexOf != -1 ? it.substring(indexOf + 1) : it;
        }, Collectors.<String, Set<String>>toCollection(LinkedHashSet::new))));
    }
}
