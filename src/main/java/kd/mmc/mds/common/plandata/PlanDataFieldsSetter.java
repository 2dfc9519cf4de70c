/*
 * Reads the user-maintained extension field settings of one version type from mds_plandatafieldset
 * and turns them into alias-to-field-key pairs. getNewFieldsAlias is built on getExtAliasRelFields
 * and returns only the aliases, so both answers come from the same query.
 */
package kd.mmc.mds.common.plandata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.util.MDSUtils;

/**
 * 计划数据扩展字段设置：按版本类型读取用户维护的扩展字段（mds_plandatafieldset）。
 * 别名为 t_mds_fcdatatsentry_kz 的列名，字段标识为报表字段。
 */
public class PlanDataFieldsSetter {
    private static final String ENTITY_FIELDSET = "mds_plandatafieldset";

    /**
     * 扩展字段别名，未设置时为空列表
     *
     * @param verType 版本类型（"0" 快照，"1" 历史）
     */
    public static List<String> getNewFieldsAlias(String verType) {
        // Copies the key set into a new list, keeping the order in which the rows were read.
        return new ArrayList<>(getExtAliasRelFields(verType).keySet());
    }

    /**
     * 扩展字段别名与报表字段标识的对应，未设置时为空
     *
     * @param verType 版本类型（"0" 快照，"1" 历史）
     */
    public static Map<String, String> getExtAliasRelFields(String verType) {
        // LinkedHashMap keeps aliases in read order; a repeated alias keeps its first position but
        // takes the later row's field key.
        Map<String, String> aliasRelFields = new LinkedHashMap<>(16);
        DataSet dataSet = QueryServiceHelper.queryDataSet(PlanDataFieldsSetter.class.getName(), ENTITY_FIELDSET,
                "alias,fieldkey", new QFilter[]{new QFilter("vertype", "=", verType)}, null);
        for (Row row : dataSet) {
            String alias = row.getString("alias");
            // Rows whose alias is null or only whitespace are skipped.
            if (MDSUtils.isNotBlank(alias)) {
                aliasRelFields.put(alias, row.getString("fieldkey"));
            }
        }
        return aliasRelFields;
    }
}
