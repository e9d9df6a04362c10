/*
 * Carries one insert request for a named table. The column lists are read by position, so the i-th
 * entry of every list belongs to row i; in the example, id 2 goes with business id 1002 and vector
 * (1, 1).
 */
package com.dornemex.support.milvus;

import java.util.List;
import java.util.Map;

/**
 * 待插入的数据集
 */
public class DataSet {
    private String tableName;
    /**
     * 分区名，可不提供
     */
    private String partitionName;
    /**
     * 字段名 -> 该列的值；向量列每行一个 List&lt;Float&gt;
     */
    private Map<String, List<?>> fields;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getPartitionName() {
        return partitionName;
    }

    public void setPartitionName(String partitionName) {
        this.partitionName = partitionName;
    }

    public Map<String, List<?>> getFields() {
        return fields;
    }

    public void setFields(Map<String, List<?>> fields) {
        this.fields = fields;
    }
}
