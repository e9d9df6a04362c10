/*
 * Runs a full lifecycle against a Milvus service: connect, create a three-field table, insert
 * three rows, index and load the vector column, search with one vector, and print the hits. It
 * then releases the table, drops the index, drops the table and closes. Searching works only
 * between prepareSearch and releaseSearch; the tests get null back after a release.
 */
import com.dornemex.support.milvus.DataSet;
import com.dornemex.support.milvus.DataType;
import com.dornemex.support.milvus.FieldType;
import com.dornemex.support.milvus.OperateService;
import com.dornemex.support.milvus.OutData;
import com.dornemex.support.milvus.Query;
import com.dornemex.support.milvus.Table;
import com.dornemex.support.milvus.engine.DefaultOperateService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 示例：建表、插入、建索引、加载、检索，再逐项清理。
 * 参数：host port，默认 localhost 19530
 */
public class Example {

    public static void main(String[] args) {
        OperateService service = new DefaultOperateService();
        // Host and port come from the first two arguments; a non-numeric port makes
        // Integer.parseInt throw before any connection is tried.
        service.connect(args.length > 0 ? args[0] : "localhost", args.length > 1 ? Integer.parseInt(args[1]) : 19530);

        Table table = new Table();
        table.setCollectionName("example_table");
        // The dimension of 2 has to match the two floats in every vector inserted and queried
        // below.
        table.setDimension(2);
        table.setFieldTypes(Arrays.asList(field("id", DataType.Long, true),
                field("business_id", DataType.Long, false), field("vector", DataType.FloatVector, false)));
        System.out.println("createTable: " + service.createTable(table));

        DataSet dataSet = new DataSet();
        dataSet.setTableName("example_table");
        Map<String, List<?>> fields = new HashMap<>();
        fields.put("id", Arrays.asList(1L, 2L, 3L));
        fields.put("business_id", Arrays.asList(1001L, 1002L, 1003L));
        // Row i is the i-th entry of each list, so id 2 pairs with business id 1002 and vector (1,
        // 1).
        fields.put("vector", Arrays.asList(Arrays.asList(0f, 0f), Arrays.asList(1f, 1f), Arrays.asList(5f, 5f)));
        dataSet.setFields(fields);
        System.out.println("insertDataSet: " + service.insertDataSet(dataSet));

        System.out.println("createIndex: " + service.createIndex("example_table", "vector", "IVF_FLAT", "{\"nlist\":16}"));
        System.out.println("prepareSearch: " + service.prepareSearch("example_table"));

        Query query = new Query();
        query.setTableName("example_table");
        query.setVectorName("vector");
        query.setSearchVectors(Arrays.asList(Arrays.asList(0.9f, 1.2f)));
        query.setOutFieldList(Arrays.asList("id", "business_id"));
        query.setTopK(2);
        query.setSearchParam("{\"nprobe\":10}");
        // For (0.9, 1.2) the squared L2 distances to the three rows are 2.25, 0.05 and 31.25, so
        // the exact top 2 is id 2 then id 1.
        OutData outData = service.searchVector(query);
        System.out.println("ids: " + outData.getIdList() + ", scores: " + outData.getScoreList());
        System.out.println("keys: " + outData.getKeyList() + ", business ids: " + outData.getBusinessIdList());

        service.releaseSearch("example_table");
        System.out.println("dropIndex: " + service.dropIndex("example_table", "vector"));
        service.dropTable("example_table");
        service.close();
    }

    private static FieldType field(String name, DataType dataType, boolean primaryKey) {
        FieldType fieldType = new FieldType();
        fieldType.setName(name);
        fieldType.setDataType(dataType);
        fieldType.setPrimaryKey(primaryKey);
        return fieldType;
    }
}
