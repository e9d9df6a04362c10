/*
 * Describes one column for table creation. FieldTypeUtils copies its name, key and auto-id flags
 * and the number of its DataType into the Milvus field builder, and adds the table's dimension
 * only when the type is FloatVector or BinaryVector.
 */
package com.dornemex.support.milvus;

/**
 * 字段描述
 */
public class FieldType {
    private String name;
    private DataType dataType;
    private boolean primaryKey;
    /**
     * 主键是否由服务端自动生成
     */
    private boolean autoID;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public boolean isAutoID() {
        return autoID;
    }

    public void setAutoID(boolean autoID) {
        this.autoID = autoID;
    }
}
