/*
 * Carries out vector-store operations over a single MilvusServiceClient kept in the client field.
 * connect creates that client, and every operation except close requires it. Each operation calls
 * checkConnection, then validates its arguments, logging and returning false or null when a value
 * is missing. It then builds a Milvus parameter object, sends it, and reduces the returned R
 * status to a boolean through checkStatusR. The usual order is: createTable and insertDataSet fill
 * a collection, createIndex adds an L2 index, prepareSearch loads the collection, searchVector
 * queries it, and releaseSearch frees the loaded copy.
 */
package com.dornemex.support.milvus.engine;

import com.dornemex.support.milvus.DataSet;
import com.dornemex.support.milvus.FieldType;
import com.dornemex.support.milvus.OperateService;
import com.dornemex.support.milvus.OutData;
import com.dornemex.support.milvus.Query;
import com.dornemex.support.milvus.Table;
import com.dornemex.support.milvus.util.FieldTypeUtils;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.MutationResult;
import io.milvus.grpc.SearchResults;
import io.milvus.param.ConnectParam;
import io.milvus.param.IndexType;
import io.milvus.param.MetricType;
import io.milvus.param.R;
import io.milvus.param.RpcStatus;
import io.milvus.param.collection.CreateCollectionParam;
import io.milvus.param.collection.DropCollectionParam;
import io.milvus.param.collection.LoadCollectionParam;
import io.milvus.param.collection.ReleaseCollectionParam;
import io.milvus.param.dml.InsertParam;
import io.milvus.param.dml.SearchParam;
import io.milvus.param.index.CreateIndexParam;
import io.milvus.param.index.DropIndexParam;
import io.milvus.response.SearchResultsWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultOperateService implements OperateService {
    /**
     * Because the logger uses getClass(), a subclass logs under its own class name.
     */
    protected final transient Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Holds null before the first successful connect; checkConnection throws a RuntimeException
     * while it is null.
     */
    private MilvusServiceClient client = null;

    /**
     * 客户端初始，并连接服务端
     */
    @Override
    public boolean connect(String ip, int port) {
        // Reconnecting closes the previous client first, so calling connect twice does not leave
        // two connections open.
        if (client != null) {
            client.close();
            logger.warn("MilvusServiceClient在运行，正在停止，准备创建新对象: " + ip + ", " + port);
        }

        // Any exception while building the client is logged and returned as false instead of being
        // thrown.
        try{
            client = new MilvusServiceClient(ConnectParam.newBuilder().withHost(ip).withPort(port).build());
            return true;
        }catch (Exception ex){
            logger.error("创建 MilvusServiceClient 错误：" + ip, ex);
            return false;
        }
    }

    /**
     * 客户端关闭
     */
    @Override
    public void close() {
        // The null guard makes close a no-op when connect was never called.
        if (client != null) {
            client.close();
        }
    }


    /**
     * 创建向量表
     *
     * @param table
     */
    @Override
    public boolean createTable(Table table) {
        // The connection check runs before argument validation. A missing connection therefore
        // throws, while bad arguments only return false.
        checkConnection();

        if(table == null){
            logger.error("table 必须提供");
            return false;
        }

        List<FieldType> fieldList = table.getFieldTypes();
        if(fieldList == null || fieldList.size() ==0){
            logger.error("未找到任何字段信息");
            return false;
        }

        String tableName = table.getCollectionName();
        if(tableName == null || tableName.equals("")){
            logger.error("表名必须提供：tableName");
            return false;
        }

        try {

            // Each local FieldType is converted with the same table-wide dimension. A conversion
            // exception lands in the catch below and yields false.
            List<io.milvus.param.collection.FieldType> milvusFieldList = new ArrayList<>();
            for (FieldType ft : fieldList) {
                milvusFieldList.add(FieldTypeUtils.toMilvusFieldType(ft, table.getDimension()));
            }

            CreateCollectionParam.Builder builder = CreateCollectionParam.newBuilder();
            CreateCollectionParam param = builder.withCollectionName(tableName)
                    .withDescription(table.getDescription())
                    .withShardsNum(table.getShardsNum())
                    .withFieldTypes(milvusFieldList)
                    .build();
            // The reply counts as success only when its status code equals R.Status.Success.
            R<RpcStatus> statusR = client.createCollection(param);

            return checkStatusR(statusR);
        }catch (Exception ex){
            logger.error("创建向量表失败：" + tableName, ex);
            return false;
        }
    }

    /**
     * 删除向量表
     *
     * @param tableName
     */
    @Override
    public void dropTable(String tableName) {
        checkConnection();

        // A null or empty name only logs and returns, without sending any request to the server.
        if (tableName == null || tableName.equals("")) {
            logger.error("表名必须提供：tableName");
            return;
        }

        DropCollectionParam param = DropCollectionParam.newBuilder().withCollectionName(tableName).build();
        client.dropCollection(param);
    }

    /**
     * 插入数据集
     *
     * @param dataSet
     */
    @Override
    public boolean insertDataSet(DataSet dataSet) {

        checkConnection();

        if (dataSet == null) {
            return false;
        }

        String tableName = dataSet.getTableName();
        if (tableName == null || tableName.equals("")) {
            logger.error("表名必须提供：tableName");
            return false;
        }

        Map<String, List<?>> fields = dataSet.getFields();
        if (fields == null || fields.size() == 0) {
            logger.error("数据集合必须提供：fields");
            return false;
        }

        // Each map entry becomes one column: the key is the field name, and the list supplies that
        // field's value for each row.
        List<InsertParam.Field> fieldList = new ArrayList<>();
        for (Map.Entry<String, List<?>> entry : fields.entrySet()) {
            fieldList.add(new InsertParam.Field(entry.getKey(), entry.getValue()));
        }
        InsertParam.Builder builder = InsertParam.newBuilder();
        builder.withCollectionName(dataSet.getTableName());
        // The partition is optional. When it is null or empty, no partition is set and the insert
        // goes to the collection's default partition.
        if (dataSet.getPartitionName() != null && !dataSet.getPartitionName().equals("")) {
            builder.withPartitionName(dataSet.getPartitionName());
        }
        builder.withFields(fieldList);

        InsertParam insertParam = builder.build();
        R<MutationResult> statusR = client.insert(insertParam);
        // Applies the same null and status test as checkStatusR, written inline for the
        // MutationResult reply.
        if (statusR == null) {
            return false;
        }
        if (statusR.getStatus().intValue() != R.Status.Success.getCode()) {
            return false;
        }
        logger.error("insert 返回值：" + statusR.getStatus().intValue());
        return true;

    }


    /**
     * 为指定字段创建索引，度量方式固定为 L2。
     *
     * 具体参考 milvus 的 客户端 API 用法。。。
     *
     * @param tableName 表名
     * @param fieldName 字段名字，索引名为 字段名 + "_index"
     * @param indexType 索引类型名字
     * @param indexParam 索引的额外参数
     * @return
     */
    @Override
    public boolean createIndex(String tableName, String fieldName, String indexType, String indexParam) {
        checkConnection();

        IndexType milvusIndexType = null;
        // The name must match exactly and is case-sensitive. Any other name, such as "hnsw",
        // throws IllegalArgumentException instead of returning false, and a null indexType throws
        // NullPointerException.
        if(indexType.equals("IVF_FLAT")){
            milvusIndexType = IndexType.IVF_FLAT;
        }else if(indexType.equals("IVF_SQ8")){
            milvusIndexType = IndexType.IVF_SQ8;
        }else if(indexType.equals("IVF_PQ")){
            milvusIndexType = IndexType.IVF_PQ;
        }else if(indexType.equals("HNSW")){
            milvusIndexType = IndexType.HNSW;
        }else if(indexType.equals("ANNOY")){
            milvusIndexType = IndexType.ANNOY;
        }else if(indexType.equals("FLAT")){
            milvusIndexType = IndexType.FLAT;
        }else{
            throw new IllegalArgumentException("暂不支持其他索引类型：" + indexType);
        }

        CreateIndexParam.Builder builder = CreateIndexParam.newBuilder();
        // The index name is fieldName + "_index", so field "vec" gets index "vec_index"; dropIndex
        // rebuilds that name to find it. Sync mode false returns without waiting for the index
        // build to finish.
        builder.withCollectionName(tableName)
                .withFieldName(fieldName)
                .withIndexName(fieldName+"_index")
                .withIndexType(milvusIndexType)
                .withMetricType(MetricType.L2)
                .withExtraParam(indexParam)
                .withSyncMode(false);

        R<RpcStatus> statusR = client.createIndex(builder.build());
        return checkStatusR(statusR);
    }

    /**
     * 删除索引
     *
     * @param tableName
     * @param fieldName
     */
    @Override
    public boolean dropIndex(String tableName, String fieldName){
        checkConnection();

        // Rebuilds the name that createIndex uses. An index created under any other name cannot be
        // dropped through this method.
        R<RpcStatus> statusR = client.dropIndex(DropIndexParam.newBuilder().withCollectionName(tableName).withIndexName(fieldName+"_index").build());
        return checkStatusR(statusR);
    }

    /**
     * 加载到内存，准备进行检索。
     *
     * @param tableName
     */
    @Override
    public boolean prepareSearch(String tableName){
        checkConnection();
        // Must succeed before searchVector, because the search runs against the loaded in-memory
        // copy.
        R<RpcStatus> statusR = client.loadCollection(LoadCollectionParam.newBuilder().withCollectionName(tableName).build());
        return checkStatusR(statusR);
    }

    /**
     * 向量检索。
     *
     * 在进行向量检索之前，需要先调用 prepareSearch 接口，将向量表的数据加载到内存镜像中。
     *
     * # 结果输出
     *
     * (id, score) 对；输出字段 id 作为 key 列表，其他输出字段作为业务 id 列表。
     *
     * @param query
     * @return
     */
    @Override
    public OutData searchVector(Query query){
        checkConnection();

        // Only a null list is rejected; an empty list is passed on to the server unchanged.
        List<List<Float>> searchVectors = query.getSearchVectors();
        if(searchVectors == null){
            logger.error("未设置搜索向量条件：search_vectors");
            return null;
        }

        String vectorField = query.getVectorName();
        if(vectorField == null || vectorField.equals("")){
            logger.error("未设置搜索字段名称：vectorField");
            return null;
        }

        List<String> outputFieldList = query.getOutFieldList();
        if(outputFieldList == null || outputFieldList.size() == 0){
            logger.error("未设置输出字段名称：OutFieldList");
            return null;
        }

        // A missing or empty metric defaults to L2, matching createIndex. Any other text must
        // equal a MetricType constant name such as "IP", or valueOf throws
        // IllegalArgumentException.
        MetricType metricType = null;
        if(query.getMetricType() == null || query.getMetricType().equals("")){
            metricType = MetricType.L2;
        }else{
            metricType = MetricType.valueOf(query.getMetricType());
        }

        // 完成检索，返回检索结果。
        SearchParam searchParam = SearchParam.newBuilder()
                 .withCollectionName(query.getTableName())
                 .withMetricType(metricType)
                 .withOutFields(outputFieldList)
                 .withTopK(query.getTopK())
                 .withVectors(query.getSearchVectors())
                 .withVectorFieldName(query.getVectorName())
                 .withParams(query.getSearchParam())
                 .build();

        R<SearchResults> respSearch = client.search(searchParam);
        // Any failed status, not only an empty result, is logged as no match and returns null, so
        // callers must handle null.
        if(!checkStatusR(respSearch)){
            logger.warn("未搜索到相似结果对象：" + query);
            return null;
        }

        SearchResultsWrapper wrapperSearch = new SearchResultsWrapper(respSearch.getData().getResults());

        System.out.println(wrapperSearch.getIDScore(0));

        OutData outData = new OutData();
        // Only the hits for the first search vector (result index 0) are read. With two search
        // vectors, the second one's hits are not copied into OutData.
        List<SearchResultsWrapper.IDScore> scoreList = wrapperSearch.getIDScore(0);
        if(scoreList != null && scoreList.size() > 0){
            for(SearchResultsWrapper.IDScore idScore : scoreList){
                outData.addIdScore(idScore.getLongID(), idScore.getScore());
            }
        }

        // The output field "id" fills the key list. Every other output field is passed to
        // setBusinessIdList in list order.
        for(String outField : outputFieldList){
            if(outField.equals("id")){
                outData.setKeyList(wrapperSearch.getFieldData("id", 0));
            }else{
                outData.setBusinessIdList(wrapperSearch.getFieldData(outField, 0));
            }
        }


        return outData;
    }

    /**
     * 释放检索内存镜像。
     *
     * @param tableName
     */
    @Override
    public void releaseSearch(String tableName){
        checkConnection();
        // Frees the copy loaded by prepareSearch; the reply status is not examined.
        client.releaseCollection(ReleaseCollectionParam.newBuilder().withCollectionName(tableName).build());
    }

    private void checkConnection() {
        if (client == null) {
            throw new RuntimeException("服务未连接，请先连接 milvus 服务");
        }
    }

    /**
     * Shared status test: a null reply, or any code other than Success, gives false, and the
     * reply's message is not logged.
     */
    private boolean checkStatusR(R<?> statusR){
        if (statusR == null) {
            return false;
        }
        if (statusR.getStatus().intValue() != R.Status.Success.getCode()) {
            return false;
        }
        return true;
    }
}
