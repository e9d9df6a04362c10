package com.dornemex.support.milvus;

/**
 * Call connect first. searchVector only works on a table between prepareSearch and releaseSearch
 * for that same table.
 */
public interface OperateService {

    /**
     * 客户端初始，并连接服务端
     *
     * @return
     */
    boolean connect(String ip, int port);

    /**
     * 客户端关闭
     */
    void close();

    /**
     * 创建向量表
     *
     * @param table
     */
    boolean createTable(Table table);

    /**
     * 删除向量表
     *
     * @param tableName
     */
    void dropTable(String tableName);

    /**
     * 向向量表中插入数据
     *
     * @param dataSet
     */
    boolean insertDataSet(DataSet dataSet);

    /**
     * 创建索引，修正，暂不支持 IP 的方式，仅支持L2 欧氏距离的索引类型
     *
     * @param tableName
     * @param fieldName
     * @param indexType
     * @param extraParams
     * @return
     */
    boolean createIndex(String tableName, String fieldName, String indexType, String extraParams);

    /**
     * 删除向量字段的索引
     *
     * @param tableName
     * @param fieldName
     */
    boolean dropIndex(String tableName, String fieldName);

    /**
     * 准备检索（将表中的信息加载到内存，之后的检索将直接从内存中查数据）
     *
     * @param tableName
     */
    boolean prepareSearch(String tableName);

    /**
     * 向量检索，检索前需要调用 {@link OperateService#prepareSearch}
     * 检索完成后，需要调用 {@link OperateService#releaseSearch}
     *
     * @return
     */
    OutData searchVector(Query query);

    /**
     * 释放检索的内存镜像
     *
     * @param tableName
     */
    void releaseSearch(String tableName);
}
