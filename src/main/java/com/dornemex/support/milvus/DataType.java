/*
 * Pairs each supported element type with a fixed integer code and converts both ways. Each
 * constant returns its code through getIndex, and getType turns a code back into a constant by
 * comparing it with the shared *_VALUE fields. The codes are sparse (0, 4, 5, 10, 11, 20, 100,
 * 101), so getType(x.getIndex()) returns x for every constant, while any other integer is
 * rejected.
 */
package com.dornemex.support.milvus;

/**
 * 数据类型，元数据 描述类型
 */
public enum DataType {
    /**
     * <code>Float =10;</code>
     */
    Float {
        // Each constant overrides getIndex instead of using ordinal(), because declaration order
        // does not follow the codes: Float is declared first but its code is 10.
        @Override
        public int getIndex() {
            return Float_VALUE;
        }
    },
    /**
     * <code>Double =11;</code>
     */
    Double {
        @Override
        public int getIndex() {
            return Double_VALUE;
        }
    },
    /**
     * <code>Int32 = 4;</code>
     */
    Integer {
        @Override
        public int getIndex() {
            return Int32_VALUE;
        }
    },
    /**
     * <code>Int64 = 5;</code>
     */
    Long {
        @Override
        public int getIndex() {
            return Int64_VALUE;
        }
    },
    /**
     * <code>String =20;</code>
     */
    String {
        @Override
        public int getIndex() {
            return String_VALUE;
        }
    },

    /**
     * <code>FloatVector =101;</code>
     */
    FloatVector {
        @Override
        public int getIndex() {
            return FloatVector_VALUE;
        }
    },

    /**
     * <code>BinaryVector =100;</code>
     */
    BinaryVector {
        @Override
        public int getIndex() {
            return BinaryVector_VALUE;
        }
    },

    /**
     * An unknown type
     */
    None {
        @Override
        public int getIndex() {
            return None_VALUE;
        }
    };

    /**
     * <code>None = 0;</code>
     */
    public static final int None_VALUE = 0;
    /**
     * <code>Int32 = 4;</code>
     */
    public static final int Int32_VALUE = 4;
    /**
     * <code>Int64 = 5;</code>
     */
    public static final int Int64_VALUE = 5;
    /**
     * <code>Float =10;</code>
     */
    public static final int Float_VALUE = 10;
    /**
     * <code>Double =11;</code>
     */
    public static final int Double_VALUE = 11;
    /**
     * <code>String =20;</code>
     */
    public static final int String_VALUE = 20;
    /**
     * <code>BinaryVector =100;</code>
     */
    public static final int BinaryVector_VALUE = 100;
    /**
     * <code>FloatVector =101;</code>
     */
    public static final int FloatVector_VALUE = 101;

    /**
     * Every constant must implement this. A new constant therefore also needs its own *_VALUE
     * field and a matching branch in getType.
     */
    public abstract int getIndex();

    /**
     * The checks run one after another. For example, getType(11) fails the Float check (10) and
     * returns Double. An unmatched code such as 3 reaches the throw, because None is returned only
     * for 0.
     */
    public static final DataType getType(int v) {
        // 如下判断是为了和 int 值做比较。
        if (v == Float_VALUE) {
            return DataType.Float;
        }
        if (v == Double_VALUE) {
            return DataType.Double;
        }
        if (v == Int32_VALUE) {
            return DataType.Integer;
        }
        if (v == Int64_VALUE) {
            return DataType.Long;
        }
        if (v == String_VALUE) {
            return DataType.String;
        }

        if (v == FloatVector_VALUE) {
            return DataType.FloatVector;
        }
        if (v == BinaryVector_VALUE) {
            return DataType.BinaryVector;
        }

        if (v == None_VALUE) {
            return DataType.None;
        }

        throw new IllegalArgumentException("不支持的数据格式：" + v);
    }

}
