/*
 * Describes one vector search: the table and vector column, the query vectors, the fields to
 * return, and how many hits to keep per query vector. In the tests a single query vector (0.9,
 * 1.2) with topK 2 against three stored rows returns ids 2 and 1. A null searchVectors list makes
 * searchVector return null.
 */
package com.dornemex.support.milvus;

import java.util.List;

/**
 * 向量检索条件
 */
public class Query {
    private String tableName;
    private String vectorName;
    /**
     * Each inner list is one query vector; those used here have two floats, matching the table
     * dimension.
     */
    private List<List<Float>> searchVectors;
    private List<String> outFieldList;
    /**
     * 度量方式，为空时使用 L2
     */
    private String metricType;
    /**
     * Stays 0 unless set; the example and tests always set it to 2.
     */
    private int topK;
    /**
     * 检索参数，JSON 格式，如 {"nprobe":10}
     */
    private String searchParam = "{}";

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getVectorName() {
        return vectorName;
    }

    public void setVectorName(String vectorName) {
        this.vectorName = vectorName;
    }

    public List<List<Float>> getSearchVectors() {
        return searchVectors;
    }

    public void setSearchVectors(List<List<Float>> searchVectors) {
        this.searchVectors = searchVectors;
    }

    public List<String> getOutFieldList() {
        return outFieldList;
    }

    public void setOutFieldList(List<String> outFieldList) {
        this.outFieldList = outFieldList;
    }

    public String getMetricType() {
        return metricType;
    }

    public void setMetricType(String metricType) {
        this.metricType = metricType;
    }

    public int getTopK() {
        return topK;
    }

    public void setTopK(int topK) {
        this.topK = topK;
    }

    public String getSearchParam() {
        return searchParam;
    }

    public void setSearchParam(String searchParam) {
        this.searchParam = searchParam;
    }
}
