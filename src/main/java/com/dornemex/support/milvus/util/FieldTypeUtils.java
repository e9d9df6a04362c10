/*
 * Maps this library's field description onto the Milvus Java SDK's field type, one field at a
 * time.
 */
package com.dornemex.support.milvus.util;

import com.dornemex.support.milvus.DataType;
import com.dornemex.support.milvus.FieldType;

/**
 * 字段描述转换工具
 */
public class FieldTypeUtils {

    /**
     * 转换为 milvus 的字段描述，向量字段带上维度
     *
     * @param fieldType 字段描述
     * @param dimension 向量维度
     * @return
     */
    public static io.milvus.param.collection.FieldType toMilvusFieldType(FieldType fieldType, int dimension) {
        // The type crosses over by number, so each DataType's getIndex must equal the Milvus gRPC
        // enum number; the test checks this for FloatVector.
        io.milvus.param.collection.FieldType.Builder builder = io.milvus.param.collection.FieldType.newBuilder()
                .withName(fieldType.getName())
                .withPrimaryKey(fieldType.isPrimaryKey())
                .withAutoID(fieldType.isAutoID())
                .withDataType(io.milvus.grpc.DataType.forNumber(fieldType.getDataType().getIndex()));
        // Scalar fields are built without a dimension.
        if (fieldType.getDataType() == DataType.FloatVector || fieldType.getDataType() == DataType.BinaryVector) {
            builder.withDimension(dimension);
        }
        return builder.build();
    }
}
