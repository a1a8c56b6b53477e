/*
 * Turns a stored JSON condition into a query filter by joining one filter per row with AND, using
 * a single shared Jackson mapper.
 */
package kd.fi.dcm.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * 条件工具：把规则中保存的条件转换为查询条件
 */
public class ConditionUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * 条件为JSON数组，每行{"fieldName", "compareType", "value"}，字段为entityNumber的查询路径，各行以AND连接
     *
     * @return 条件为空数组时返回null
     */
    public QFilter buildQFilter(String filterTag, String entityNumber) {
        QFilter qFilter = null;
        try {
            // Each element of the parsed array is one row. Two rows, entry.overamount > 0 and
            // entry.amount > 400, give (overamount > 0) AND (amount > 400). An empty array leaves
            // the result null.
            for (JsonNode row : MAPPER.readTree(filterTag)) {
                QFilter rowFilter = new QFilter(row.get("fieldName").asText(), row.get("compareType").asText(),
                    MAPPER.treeToValue(row.get("value"), Object.class));
                qFilter = qFilter == null ? rowFilter : qFilter.and(rowFilter);
            }
        } catch (JsonProcessingException ex) {
            // entityNumber is used only in this message.
            throw new KDBizException(ResManager.loadKDString("实体[%s]的条件解析失败：%s", "ConditionUtils_0",
                "fi-dcm-common", entityNumber, ex.getOriginalMessage()));
        }
        return qFilter;
    }
}
