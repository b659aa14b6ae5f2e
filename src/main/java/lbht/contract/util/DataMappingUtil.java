/*
 * Converts result maps keyed by DTO property names into parameter maps keyed by each
 * ApiResponseModel's parameter name. Properties are looked up by their full dotted path, such as
 * "entry.field", and checked against the model's level. List values are treated as entry rows one
 * level deeper, nested maps add their mapped fields to the same level and supply their "id" as the
 * value, and Pair values are kept only for flex properties. Unmapped values are dropped, except
 * nested maps, whose mapped children are still lifted.
 */
package lbht.contract.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.entity.property.FlexProp;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.util.CollectionUtils;

/**
 * 数据映射转换工具
 */
public class DataMappingUtil {

    /**
     * 转换数据为参数
     *
     * @param resultMap     需要转换的结果map
     * @param responseEntry 返回实体
     * @return 参数map
     */
    public static Map<String, Object> mappingResult(Map<String, Object> resultMap, List<ApiResponseModel> responseEntry) {
        /*
         * 如果 resultMap 或 responseEntry 有一个为空，则直接返回空的 map
         */
        if (CollectionUtils.isEmpty(resultMap) || CollectionUtils.isEmpty(responseEntry)) {
            return Collections.emptyMap();
        }
        // Indexes the models by property name in input order; with duplicate names the later model
        // wins.
        Map<String, ApiResponseModel> fullPropMap = responseEntry.stream().collect(Collectors.toMap(ApiResponseModel::getPropName, Function.identity(), (key1, key2) -> key2, LinkedHashMap::new));
        // Top-level properties are level 1 and have no parent path.
        return buildPropToParam(resultMap, fullPropMap, 1, null, true);
    }

    /**
     * 转换数据为参数
     *
     * @param resultMapList 需要转换的结果map
     * @param responseEntry 返回实体
     * @return 参数map
     */
    public static List<Map<String, Object>> mappingResult(List<Map<String, Object>> resultMapList, List<ApiResponseModel> responseEntry) {
        // Empty input gives an empty list; otherwise each map is converted on its own, and an
        // empty result stays in the list.
        if (CollectionUtils.isEmpty(resultMapList) || CollectionUtils.isEmpty(responseEntry)) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> list = new ArrayList<>(resultMapList.size());
        for (Map<String, Object> map : resultMapList) {
            list.add(mappingResult(map, responseEntry));
        }
        return list;
    }

    /**
     * Dto参数转换成 {name:值}
     *
     * @param resultMap   过滤过的DTO数据
     * @param fullPropMap 包含全路径的 Dto属性映射列表
     * @param level       层级/深度
     * @return 参数map
     */

    private static Map<String, Object> buildPropToParam(Map<String, Object> resultMap, Map<String, ApiResponseModel> fullPropMap, int level, String parentFullPropName, boolean isParentEntry) {
        // Keeps the input key order in the output.
        Map<String, Object> map = new LinkedHashMap<>(resultMap.size());
        for (Map.Entry<String, Object> entry : resultMap.entrySet()) {
            // Builds the lookup path, e.g. parent "entry" and key "qty" give "entry.qty".
            String fullPropName = (parentFullPropName == null ? "" : parentFullPropName + ".") + entry.getKey();
            Object value = entry.getValue();
            // 没找到 dto 映射
            ApiResponseModel model = fullPropMap.get(fullPropName);
            // With no model for the path, only map values are searched further, at the same level,
            // and their mapped fields are merged here.
            if (model == null) {
                // 嵌套属性忽略非映射属性
                if (value instanceof Map) {
                    Map<String, Object> ret = buildPropToParam((Map<String, Object>) value, fullPropMap, level, fullPropName, false);

                    map.putAll(ret);
                }
                continue;
            }
            // A mapped property at the wrong depth fails, e.g. a level-2 model found among
            // top-level keys.
            if (model.getLevel() != level) {
                throw new OpenApiException("属性 %s 转换失败：层级为 %s, 提供的为 %s", fullPropName, model.getLevel(), level);
            }
            // Each row is converted one level deeper with this property as parent path, and rows
            // that give nothing are dropped.
            if (value instanceof List) {
                List<Map<String, Object>> listValue = (List<Map<String, Object>>) value;

                List<Map<String, Object>> listMap = new ArrayList<>(listValue.size());
                for (Map<String, Object> valueMap : listValue) {
                    Map<String, Object> paramMap = buildPropToParam(valueMap, fullPropMap, level + 1, fullPropName, true);
                    // 只添加非空的转换结果
                    if (!paramMap.isEmpty()) {
                        listMap.add(paramMap);
                    }
                }
                value = listMap;
            } else if (value instanceof Map) {
                // Mapped fields of the nested map join this level, and the value for this property
                // becomes the map's "id".
                Map<String, Object> keyMap = buildPropToParam((Map<String, Object>) value, fullPropMap, level, fullPropName, false);
                // map 提取私有值
                if (!keyMap.isEmpty()) {
                    map.putAll(keyMap);
                }

                // 取 id 作为参数值
                value = ((Map<?, ?>) value).get("id");
            } else if (value instanceof Pair) {
                // 弹性域属性直接取 Pair 的值
                Pair<Class<?>, List<Pair<String, Map<String, Object>>>> pair = (Pair) value;
                // A Pair whose key class is not FlexProp gives no entry.
                if (FlexProp.class.equals(pair.getKey())) {
                    map.put(model.getParamName(), pair.getValue());
                }
                continue;
            }
            // Later properties with the same parameter name overwrite earlier ones.
            map.put(model.getParamName(), value);
        }
        return map;
    }
}
