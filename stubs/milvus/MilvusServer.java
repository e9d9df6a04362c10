/*
 * Keeps all collections in this process's memory only, so everything is lost when the server
 * stops, unlike Milvus, which persists its data. One lock, taken in answer, serializes every call.
 */
package milvus;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import io.grpc.Server;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.milvus.grpc.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Milvus 服务端的替身（stand-in），不是 Milvus：在内存中实现 milvus-sdk-java 2.2
 * 为本库各项操作所调用的 gRPC 接口，供测试与示例使用。仅支持 Int64 主键与 L2 度量，
 * 检索为逐行精确计算，索引只记名字。
 */
public class MilvusServer extends MilvusServiceGrpc.MilvusServiceImplBase {

    private static class Collection {
        CollectionSchema schema;
        Map<String, FieldData> columns = new HashMap<>();
        Set<String> indexes = new HashSet<>();
        boolean loaded;
    }

    private static final Status OK = Status.getDefaultInstance();
    private final Map<String, Collection> collections = new HashMap<>();
    private long nextId = 1;

    /**
     * 在 127.0.0.1 上启动服务，port 为 0 时自选空闲端口
     */
    public static Server start(int port) throws IOException {
        return NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port))
                .addService(new MilvusServer()).build().start();
    }

    public static void main(String[] args) throws Exception {
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 19530);
        System.out.println("Milvus stand-in listening on 127.0.0.1:" + server.getPort());
        server.awaitTermination();
    }

    @Override
    public void createCollection(CreateCollectionRequest request, StreamObserver<Status> response) {
        answer(response, s -> s, () -> {
            check(!collections.containsKey(request.getCollectionName()), "collection already exists");
            Collection c = new Collection();
            c.schema = CollectionSchema.parseFrom(request.getSchema());
            collections.put(request.getCollectionName(), c);
            return OK;
        });
    }

    @Override
    public void describeCollection(DescribeCollectionRequest request, StreamObserver<DescribeCollectionResponse> response) {
        answer(response, s -> DescribeCollectionResponse.newBuilder().setStatus(s).build(),
                () -> DescribeCollectionResponse.newBuilder().setSchema(find(request.getCollectionName()).schema).build());
    }

    @Override
    public void dropCollection(DropCollectionRequest request, StreamObserver<Status> response) {
        answer(response, s -> s, () -> check(collections.remove(request.getCollectionName()) != null, "collection not found"));
    }

    @Override
    public void insert(InsertRequest request, StreamObserver<MutationResult> response) {
        answer(response, s -> MutationResult.newBuilder().setStatus(s).build(), () -> {
            Collection c = find(request.getCollectionName());
            List<FieldData> data = new ArrayList<>(request.getFieldsDataList());
            FieldSchema pk = primaryKey(c.schema);
            if (pk.getAutoID()) {
                LongArray.Builder ids = LongArray.newBuilder();
                for (int i = 0; i < request.getNumRows(); i++) {
                    ids.addData(nextId++);
                }
                data.add(FieldData.newBuilder().setType(pk.getDataType()).setFieldName(pk.getName())
                        .setScalars(ScalarField.newBuilder().setLongData(ids)).build());
            }
            MutationResult.Builder result = MutationResult.newBuilder().setInsertCnt(request.getNumRows());
            for (FieldData field : data) {
                // 合并时重复字段相接，即追加行
                c.columns.merge(field.getFieldName(), field, (old, added) -> old.toBuilder().mergeFrom(added).build());
                if (field.getFieldName().equals(pk.getName())) {
                    result.setIDs(IDs.newBuilder().setIntId(field.getScalars().getLongData()));
                }
            }
            return result.build();
        });
    }

    @Override
    public void createIndex(CreateIndexRequest request, StreamObserver<Status> response) {
        answer(response, s -> s, () -> check(find(request.getCollectionName()).indexes.add(request.getIndexName()),
                "index already exists"));
    }

    @Override
    public void dropIndex(DropIndexRequest request, StreamObserver<Status> response) {
        answer(response, s -> s, () -> check(find(request.getCollectionName()).indexes.remove(request.getIndexName()),
                "index not found"));
    }

    @Override
    public void loadCollection(LoadCollectionRequest request, StreamObserver<Status> response) {
        answer(response, s -> s, () -> {
            find(request.getCollectionName()).loaded = true;
            return OK;
        });
    }

    @Override
    public void releaseCollection(ReleaseCollectionRequest request, StreamObserver<Status> response) {
        answer(response, s -> s, () -> {
            find(request.getCollectionName()).loaded = false;
            return OK;
        });
    }

    @Override
    public void showCollections(ShowCollectionsRequest request, StreamObserver<ShowCollectionsResponse> response) {
        answer(response, s -> ShowCollectionsResponse.newBuilder().setStatus(s).build(), () -> {
            ShowCollectionsResponse.Builder result = ShowCollectionsResponse.newBuilder();
            for (String name : request.getCollectionNamesList()) {
                // Loading takes effect at once, so the reported in-memory percentage is only ever
                // 100 or 0, while Milvus reports progress while a load is under way.
                result.addCollectionNames(name).addInMemoryPercentages(find(name).loaded ? 100 : 0);
            }
            return result.build();
        });
    }

    @Override
    public void search(SearchRequest request, StreamObserver<SearchResults> response) {
        answer(response, s -> SearchResults.newBuilder().setStatus(s).build(), () -> {
            Collection c = find(request.getCollectionName());
            Map<String, String> params = new HashMap<>();
            request.getSearchParamsList().forEach(kv -> params.put(kv.getKey(), kv.getValue()));
            check(c.loaded, "collection not loaded");
            check("L2".equals(params.get("metric_type")), "metric type not supported: " + params.get("metric_type"));
            // Of the search parameters only metric_type, topk and anns_field are read; index
            // parameters such as nprobe are ignored, whereas Milvus passes them to the index it
            // searches.
            int topK = Integer.parseInt(params.get("topk"));
            VectorField vectors = c.columns.get(params.get("anns_field")).getVectors();
            int dim = (int) vectors.getDim();
            LongArray keys = c.columns.get(primaryKey(c.schema).getName()).getScalars().getLongData();
            List<ByteString> targets = PlaceholderGroup.parseFrom(request.getPlaceholderGroup()).getPlaceholders(0).getValuesList();

            SearchResultData.Builder result = SearchResultData.newBuilder().setNumQueries(targets.size()).setTopK(topK)
                    .addAllOutputFields(request.getOutputFieldsList());
            LongArray.Builder ids = LongArray.newBuilder();
            List<Integer> hits = new ArrayList<>();
            for (ByteString target : targets) {
                FloatBuffer query = target.asReadOnlyByteBuffer().order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
                float[] distance = new float[vectors.getFloatVector().getDataCount() / dim];
                for (int row = 0; row < distance.length; row++) {
                    for (int i = 0; i < dim; i++) {
                        float d = vectors.getFloatVector().getData(row * dim + i) - query.get(i);
                        distance[row] += d * d;
                    }
                }
                List<Integer> nearest = IntStream.range(0, distance.length).boxed()
                        .sorted(Comparator.comparingDouble(row -> distance[row])).limit(topK).collect(Collectors.toList());
                for (int row : nearest) {
                    result.addScores(distance[row]);
                    ids.addData(keys.getData(row));
                }
                result.addTopks(nearest.size());
                hits.addAll(nearest);
            }
            for (String name : request.getOutputFieldsList()) {
                result.addFieldsData(pick(c.columns.get(name), hits));
            }
            return SearchResults.newBuilder().setResults(result.setIds(IDs.newBuilder().setIntId(ids))).build();
        });
    }

    /**
     * 取出一列中指定的行，组成新的一列（标量每行一个值，向量每行 dim 个值）
     */
    private static FieldData pick(FieldData column, List<Integer> rows) {
        FieldDescriptor kind = column.getOneofFieldDescriptor(FieldData.getDescriptor().getOneofs().get(0));
        Message holder = (Message) column.getField(kind);
        FieldDescriptor arrayField = holder.getOneofFieldDescriptor(holder.getDescriptorForType().getOneofs().get(0));
        Message array = (Message) holder.getField(arrayField);
        FieldDescriptor values = array.getDescriptorForType().findFieldByName("data");
        int width = column.hasVectors() ? (int) column.getVectors().getDim() : 1;
        Message.Builder picked = array.newBuilderForType();
        for (int row : rows) {
            for (int i = row * width; i < (row + 1) * width; i++) {
                picked.addRepeatedField(values, array.getRepeatedField(values, i));
            }
        }
        return column.toBuilder().setField(kind, holder.toBuilder().setField(arrayField, picked.build()).build()).build();
    }

    private static FieldSchema primaryKey(CollectionSchema schema) {
        return schema.getFieldsList().stream().filter(FieldSchema::getIsPrimaryKey).findFirst().get();
    }

    private Collection find(String name) {
        Collection c = collections.get(name);
        check(c != null, "collection not found: " + name);
        return c;
    }

    private static Status check(boolean ok, String reason) {
        if (!ok) {
            throw new IllegalStateException(reason);
        }
        return OK;
    }

    /**
     * 执行一次请求并应答；出错时以错误状态应答，如 Milvus 一样
     */
    private synchronized <T> void answer(StreamObserver<T> response, Function<Status, T> failed, Callable<T> body) {
        T value;
        try {
            value = body.call();
        } catch (Exception ex) {
            value = failed.apply(Status.newBuilder().setErrorCode(ErrorCode.UnexpectedError).setReason(String.valueOf(ex.getMessage())).build());
        }
        response.onNext(value);
        response.onCompleted();
    }
}
