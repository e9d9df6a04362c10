/*
 * Drives DefaultOperateService against the in-memory server from MilvusServer, which is started
 * once for the class on a free port; each test connects a fresh service and closes it afterwards.
 * The server keeps its collections for the whole class and most tests leave their tables behind,
 * so every test uses its own table name to avoid "collection already exists". Helpers build the
 * same three-field, dimension-2 table, three rows, a FLAT-indexed loaded table and a two-hit
 * query.
 */
package com.dornemex.support.milvus.engine;

import com.dornemex.support.milvus.DataSet;
import com.dornemex.support.milvus.DataType;
import com.dornemex.support.milvus.FieldType;
import com.dornemex.support.milvus.OutData;
import com.dornemex.support.milvus.Query;
import com.dornemex.support.milvus.Table;
import io.grpc.Server;
import milvus.MilvusServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

/**
 * 通过 DefaultOperateService 对 Milvus 替身（stubs/milvus/MilvusServer）逐项测试
 */
public class DefaultOperateServiceTest {
    /**
     * Static so that the one server started in startServer serves every test in the class.
     */
    private static Server server;
    private DefaultOperateService service;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server bind any free port; connect reads the chosen port from getPort.
        server = MilvusServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.shutdownNow();
    }

    @Before
    public void connect() {
        service = new DefaultOperateService();
        assertTrue(service.connect("localhost", server.getPort()));
    }

    @After
    public void close() {
        // closeEndsTheConnection has already closed its service by now, so close must tolerate
        // being called a second time.
        service.close();
    }

    @Test
    public void closeEndsTheConnection() {
        service.close();
        // After close, createTable returns false instead of throwing. A service that never
        // connected throws instead, as callBeforeConnectThrows expects.
        assertFalse(service.createTable(table("closed")));
    }

    @Test
    public void createTable() {
        assertTrue(service.createTable(table("created")));
        assertFalse("表已存在", service.createTable(table("created")));
    }

    @Test
    public void dropTable() {
        service.createTable(table("dropped"));
        service.dropTable("dropped");
        assertFalse(service.insertDataSet(rows("dropped")));
        assertTrue(service.createTable(table("dropped")));
    }

    @Test
    public void insertDataSet() {
        service.createTable(table("inserted"));
        assertTrue(service.insertDataSet(rows("inserted")));
    }

    @Test
    public void createAndDropIndex() {
        service.createTable(table("indexed"));
        assertTrue(service.createIndex("indexed", "vector", "IVF_FLAT", "{\"nlist\":16}"));
        // A second index on the same field is refused even with another index type.
        assertFalse("索引已存在", service.createIndex("indexed", "vector", "HNSW", "{\"M\":8,\"efConstruction\":64}"));
        assertTrue(service.dropIndex("indexed", "vector"));
        assertFalse("索引已删除", service.dropIndex("indexed", "vector"));
    }

    @Test
    public void searchVectorNearestFirst() {
        loadedTable("searched");
        Query query = query("searched");
        OutData outData = service.searchVector(query);
        // Squared L2 distances from (0.9, 1.2) are 2.25 to row (0, 0), 0.05 to (1, 1) and 31.25 to
        // (5, 5), so topK 2 keeps id 2 then id 1.
        assertEquals(Arrays.asList(2L, 1L), outData.getIdList());
        assertEquals(0.05f, outData.getScoreList().get(0), 1e-5);
        assertEquals(2.25f, outData.getScoreList().get(1), 1e-5);
        // Output fields come back in hit order, so the id column matches the hit ids and the
        // business ids follow them.
        assertEquals(Arrays.asList(2L, 1L), outData.getKeyList());
        assertEquals(Arrays.asList(1002L, 1001L), outData.getBusinessIdList());

        // Naming L2 explicitly gives the same order as leaving the metric unset.
        query.setMetricType("L2");
        assertEquals(Arrays.asList(2L, 1L), service.searchVector(query).getIdList());
    }

    @Test
    public void releaseSearchUnloadsTheTable() {
        loadedTable("released");
        service.releaseSearch("released");
        // Once released, the table is no longer searchable and searchVector returns null.
        assertNull(service.searchVector(query("released")));
    }

    @Test
    public void dataTypeByMilvusCode() {
        for (DataType type : DataType.values()) {
            assertEquals(type, DataType.getType(type.getIndex()));
        }
        assertEquals(DataType.FloatVector, DataType.getType(io.milvus.grpc.DataType.FloatVector.getNumber()));
        try {
            // A code that no constant has is rejected with IllegalArgumentException.
            DataType.getType(21);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test(expected = RuntimeException.class)
    public void callBeforeConnectThrows() {
        new DefaultOperateService().createTable(table("unconnected"));
    }

    @Test
    public void invalidRequestsAnswerFalseOrNull() {
        Table noFields = table("no_fields");
        noFields.setFieldTypes(Collections.<FieldType>emptyList());
        assertFalse(service.createTable(noFields));
        assertFalse(service.createTable(table("")));
        assertFalse(service.insertDataSet(null));
        assertFalse(service.insertDataSet(rows("unknown")));

        loadedTable("no_vectors");
        Query query = query("no_vectors");
        query.setSearchVectors(null);
        // A query without search vectors returns null even on a loaded table.
        assertNull(service.searchVector(query));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unsupportedIndexTypeThrows() {
        service.createTable(table("bad_index"));
        // Unlike the false results above, an unsupported index type surfaces as
        // IllegalArgumentException.
        service.createIndex("bad_index", "vector", "DISKANN", "{}");
    }

    private Table table(String name) {
        Table table = new Table();
        table.setCollectionName(name);
        table.setDimension(2);
        table.setFieldTypes(Arrays.asList(field("id", DataType.Long, true),
                field("business_id", DataType.Long, false), field("vector", DataType.FloatVector, false)));
        return table;
    }

    private static FieldType field(String name, DataType dataType, boolean primaryKey) {
        FieldType fieldType = new FieldType();
        fieldType.setName(name);
        fieldType.setDataType(dataType);
        fieldType.setPrimaryKey(primaryKey);
        return fieldType;
    }

    private static DataSet rows(String tableName) {
        Map<String, List<?>> fields = new HashMap<>();
        fields.put("id", Arrays.asList(1L, 2L, 3L));
        fields.put("business_id", Arrays.asList(1001L, 1002L, 1003L));
        // Row i, counted from 0, across the three lists gives id i+1, business id 1001+i and its
        // two-float vector.
        fields.put("vector", Arrays.asList(Arrays.asList(0f, 0f), Arrays.asList(1f, 1f), Arrays.asList(5f, 5f)));
        DataSet dataSet = new DataSet();
        dataSet.setTableName(tableName);
        dataSet.setFields(fields);
        return dataSet;
    }

    /**
     * Sets up a searchable table in the order the example uses: create, insert, FLAT index, then
     * load. Each step is asserted, so a broken setup fails here rather than in the search.
     */
    private void loadedTable(String name) {
        assertTrue(service.createTable(table(name)));
        assertTrue(service.insertDataSet(rows(name)));
        assertTrue(service.createIndex(name, "vector", "FLAT", "{}"));
        assertTrue(service.prepareSearch(name));
    }

    private static Query query(String tableName) {
        Query query = new Query();
        query.setTableName(tableName);
        query.setVectorName("vector");
        query.setSearchVectors(Collections.singletonList(Arrays.asList(0.9f, 1.2f)));
        query.setOutFieldList(Arrays.asList("id", "business_id"));
        query.setTopK(2);
        return query;
    }
}
