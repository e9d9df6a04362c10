/*
 * Describes a collection to create, including one dimension shared by all its vector fields.
 * FieldTypeUtils.toMilvusFieldType receives that dimension with each field but applies it only to
 * FloatVector and BinaryVector. In the tests, an empty collection name or an empty field list
 * makes createTable return false.
 */
package com.dornemex.support.milvus;

import java.util.List;

/**
 * 向量表描述
 */
public class Table {
    private String collectionName;
    /**
     * Starts as an empty string, not null, when no description is set.
     */
    private String description = "";
    /**
     * 分片数，0 由服务端决定
     */
    private int shardsNum;
    /**
     * 向量字段的维度
     */
    private int dimension;
    private List<FieldType> fieldTypes;

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getShardsNum() {
        return shardsNum;
    }

    public void setShardsNum(int shardsNum) {
        this.shardsNum = shardsNum;
    }

    public int getDimension() {
        return dimension;
    }

    public void setDimension(int dimension) {
        this.dimension = dimension;
    }

    public List<FieldType> getFieldTypes() {
        return fieldTypes;
    }

    public void setFieldTypes(List<FieldType> fieldTypes) {
        this.fieldTypes = fieldTypes;
    }
}
