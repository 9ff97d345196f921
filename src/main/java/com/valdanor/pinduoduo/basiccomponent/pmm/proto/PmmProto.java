package com.valdanor.pinduoduo.basiccomponent.pmm.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.WireFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The protobuf messages of a PMM upload, in protobuf wire format:
 * <pre>
 * message LongValues  { repeated int64 values = 1; }
 * message FloatValues { repeated float values = 1; }
 * message Data {
 *   int32 group = 1; int32 code = 2; string id = 3; int64 create_time = 4; int32 sampling_ratio = 5;
 *   map&lt;string, string&gt; tags = 6; map&lt;string, string&gt; extras = 7;
 *   map&lt;string, LongValues&gt; long_values = 8; map&lt;string, FloatValues&gt; float_values = 9;
 * }
 * message DataArray {
 *   int32 app_version = 1; int64 create_time = 2; int32 random_id = 3; int64 crc32 = 4;
 *   string app_name = 5; string biz_side = 6; map&lt;string, string&gt; common_tags = 7;
 *   map&lt;string, string&gt; tags = 8; repeated Data data = 9;
 * }
 * </pre>
 */
public final class PmmProto {

    private PmmProto() {
    }

    public static final class LongValues {
        private final List<Long> values;

        private LongValues(List<Long> values) {
            this.values = Collections.unmodifiableList(values);
        }

        public long getValue(int index) {
            return values.get(index);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        byte[] toByteArray() {
            return serialize(out -> {
                for (long value : values) {
                    out.writeInt64(1, value);
                }
            });
        }

        static LongValues parseFrom(byte[] data) throws IOException {
            Builder builder = newBuilder();
            CodedInputStream in = CodedInputStream.newInstance(data);
            int tag;
            while ((tag = in.readTag()) != 0) {
                if (isTag(tag, 1, WireFormat.WIRETYPE_VARINT)) {
                    builder.addValue(in.readInt64());
                } else if (isTag(tag, 1, WireFormat.WIRETYPE_LENGTH_DELIMITED)) {
                    int limit = in.pushLimit(in.readRawVarint32());
                    while (in.getBytesUntilLimit() > 0) {
                        builder.addValue(in.readInt64());
                    }
                    in.popLimit(limit);
                } else if (!in.skipField(tag)) {
                    break;
                }
            }
            return builder.build();
        }

        public static final class Builder {
            private final List<Long> values = new ArrayList<>();

            public Builder addValue(long value) {
                values.add(value);
                return this;
            }

            public Builder addAllValues(Iterable<? extends Long> all) {
                for (Long value : all) {
                    values.add(value);
                }
                return this;
            }

            public LongValues build() {
                return new LongValues(new ArrayList<>(values));
            }
        }
    }

    public static final class FloatValues {
        private final List<Float> values;

        private FloatValues(List<Float> values) {
            this.values = Collections.unmodifiableList(values);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        byte[] toByteArray() {
            return serialize(out -> {
                for (float value : values) {
                    out.writeFloat(1, value);
                }
            });
        }

        static FloatValues parseFrom(byte[] data) throws IOException {
            Builder builder = newBuilder();
            CodedInputStream in = CodedInputStream.newInstance(data);
            int tag;
            while ((tag = in.readTag()) != 0) {
                if (isTag(tag, 1, WireFormat.WIRETYPE_FIXED32)) {
                    builder.values.add(in.readFloat());
                } else if (isTag(tag, 1, WireFormat.WIRETYPE_LENGTH_DELIMITED)) {
                    int limit = in.pushLimit(in.readRawVarint32());
                    while (in.getBytesUntilLimit() > 0) {
                        builder.values.add(in.readFloat());
                    }
                    in.popLimit(limit);
                } else if (!in.skipField(tag)) {
                    break;
                }
            }
            return builder.build();
        }

        public static final class Builder {
            private final List<Float> values = new ArrayList<>();

            public Builder addAllValues(Iterable<? extends Float> all) {
                for (Float value : all) {
                    values.add(value);
                }
                return this;
            }

            public FloatValues build() {
                return new FloatValues(new ArrayList<>(values));
            }
        }
    }

    public static final class Data {
        private final int group;
        private final int code;
        private final String id;
        private final long createTime;
        private final int samplingRatio;
        private final Map<String, String> tags;
        private final Map<String, String> extras;
        private final Map<String, LongValues> longValues;
        private final Map<String, FloatValues> floatValues;

        private Data(Builder b) {
            group = b.group;
            code = b.code;
            id = b.id;
            createTime = b.createTime;
            samplingRatio = b.samplingRatio;
            tags = new LinkedHashMap<>(b.tags);
            extras = new LinkedHashMap<>(b.extras);
            longValues = new LinkedHashMap<>(b.longValues);
            floatValues = new LinkedHashMap<>(b.floatValues);
        }

        public int getGroup() {
            return group;
        }

        public String getId() {
            return id;
        }

        public long getCreateTime() {
            return createTime;
        }

        public String getTagOrDefault(String key, String defaultValue) {
            String value = tags.get(key);
            return value != null ? value : defaultValue;
        }

        /** Throws IllegalArgumentException when the record has no such key. */
        public LongValues getLongValues(String key) {
            LongValues values = longValues.get(key);
            if (values == null) {
                throw new IllegalArgumentException("no long values for " + key);
            }
            return values;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public byte[] toByteArray() {
            return serialize(out -> {
                if (group != 0) {
                    out.writeInt32(1, group);
                }
                if (code != 0) {
                    out.writeInt32(2, code);
                }
                if (!id.isEmpty()) {
                    out.writeString(3, id);
                }
                if (createTime != 0) {
                    out.writeInt64(4, createTime);
                }
                if (samplingRatio != 0) {
                    out.writeInt32(5, samplingRatio);
                }
                writeStringMap(out, 6, tags);
                writeStringMap(out, 7, extras);
                for (Map.Entry<String, LongValues> e : longValues.entrySet()) {
                    writeMessageEntry(out, 8, e.getKey(), e.getValue().toByteArray());
                }
                for (Map.Entry<String, FloatValues> e : floatValues.entrySet()) {
                    writeMessageEntry(out, 9, e.getKey(), e.getValue().toByteArray());
                }
            });
        }

        public static Data parseFrom(byte[] data) throws InvalidProtocolBufferException {
            Builder b = newBuilder();
            try {
                CodedInputStream in = CodedInputStream.newInstance(data);
                int tag;
                while ((tag = in.readTag()) != 0) {
                    switch (WireFormat.getTagFieldNumber(tag)) {
                        case 1:
                            b.group = in.readInt32();
                            break;
                        case 2:
                            b.code = in.readInt32();
                            break;
                        case 3:
                            b.id = in.readString();
                            break;
                        case 4:
                            b.createTime = in.readInt64();
                            break;
                        case 5:
                            b.samplingRatio = in.readInt32();
                            break;
                        case 6:
                            readStringEntry(in.readByteArray(), b.tags);
                            break;
                        case 7:
                            readStringEntry(in.readByteArray(), b.extras);
                            break;
                        case 8: {
                            Object[] entry = readMessageEntry(in.readByteArray());
                            b.longValues.put((String) entry[0], LongValues.parseFrom((byte[]) entry[1]));
                            break;
                        }
                        case 9: {
                            Object[] entry = readMessageEntry(in.readByteArray());
                            b.floatValues.put((String) entry[0], FloatValues.parseFrom((byte[]) entry[1]));
                            break;
                        }
                        default:
                            in.skipField(tag);
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e;
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e);
            }
            return b.build();
        }

        public static final class Builder {
            private int group;
            private int code;
            private String id = "";
            private long createTime;
            private int samplingRatio;
            private final Map<String, String> tags = new LinkedHashMap<>();
            private final Map<String, String> extras = new LinkedHashMap<>();
            private final Map<String, LongValues> longValues = new LinkedHashMap<>();
            private final Map<String, FloatValues> floatValues = new LinkedHashMap<>();

            public Builder setGroup(int group) {
                this.group = group;
                return this;
            }

            public Builder setCode(int code) {
                this.code = code;
                return this;
            }

            public Builder setId(String id) {
                this.id = checkNotNull(id);
                return this;
            }

            public Builder setCreateTime(long createTime) {
                this.createTime = createTime;
                return this;
            }

            public Builder setSamplingRatio(int samplingRatio) {
                this.samplingRatio = samplingRatio;
                return this;
            }

            public Builder putTag(String key, String value) {
                tags.put(checkNotNull(key), checkNotNull(value));
                return this;
            }

            public Builder putAllTags(Map<String, String> all) {
                putAllChecked(tags, all);
                return this;
            }

            public Builder putAllExtras(Map<String, String> all) {
                putAllChecked(extras, all);
                return this;
            }

            public Builder putAllLongValues(Map<String, LongValues> all) {
                putAllChecked(longValues, all);
                return this;
            }

            public Builder putAllFloatValues(Map<String, FloatValues> all) {
                putAllChecked(floatValues, all);
                return this;
            }

            public Data build() {
                return new Data(this);
            }
        }
    }

    public static final class DataArray {
        private final DataArray.Builder b;

        private DataArray(Builder b) {
            this.b = b;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public byte[] toByteArray() {
            return serialize(out -> {
                if (b.appVersion != 0) {
                    out.writeInt32(1, b.appVersion);
                }
                if (b.createTime != 0) {
                    out.writeInt64(2, b.createTime);
                }
                if (b.randomId != 0) {
                    out.writeInt32(3, b.randomId);
                }
                if (b.crc32 != 0) {
                    out.writeInt64(4, b.crc32);
                }
                if (!b.appName.isEmpty()) {
                    out.writeString(5, b.appName);
                }
                if (!b.bizSide.isEmpty()) {
                    out.writeString(6, b.bizSide);
                }
                writeStringMap(out, 7, b.commonTags);
                writeStringMap(out, 8, b.tags);
                for (Data data : b.data) {
                    out.writeByteArray(9, data.toByteArray());
                }
            });
        }

        public static final class Builder {
            private int appVersion;
            private long createTime;
            private int randomId;
            private long crc32;
            private String appName = "";
            private String bizSide = "";
            private final Map<String, String> commonTags = new LinkedHashMap<>();
            private final Map<String, String> tags = new LinkedHashMap<>();
            private final List<Data> data = new ArrayList<>();

            public Builder setAppVersion(int appVersion) {
                this.appVersion = appVersion;
                return this;
            }

            public Builder setCreateTime(long createTime) {
                this.createTime = createTime;
                return this;
            }

            public Builder setRandomId(int randomId) {
                this.randomId = randomId;
                return this;
            }

            public Builder setCrc32(long crc32) {
                this.crc32 = crc32;
                return this;
            }

            public Builder setAppName(String appName) {
                this.appName = checkNotNull(appName);
                return this;
            }

            public Builder setBizSide(String bizSide) {
                this.bizSide = checkNotNull(bizSide);
                return this;
            }

            public Builder putTag(String key, String value) {
                tags.put(checkNotNull(key), checkNotNull(value));
                return this;
            }

            public Builder putAllCommonTags(Map<String, String> all) {
                putAllChecked(commonTags, all);
                return this;
            }

            public Builder addData(Data value) {
                data.add(checkNotNull(value));
                return this;
            }

            public int getDataCount() {
                return data.size();
            }

            public DataArray build() {
                Builder copy = new Builder();
                copy.appVersion = appVersion;
                copy.createTime = createTime;
                copy.randomId = randomId;
                copy.crc32 = crc32;
                copy.appName = appName;
                copy.bizSide = bizSide;
                copy.commonTags.putAll(commonTags);
                copy.tags.putAll(tags);
                copy.data.addAll(data);
                return new DataArray(copy);
            }
        }
    }

    private interface Writer {
        void write(CodedOutputStream out) throws IOException;
    }

    private static byte[] serialize(Writer writer) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CodedOutputStream out = CodedOutputStream.newInstance(bytes);
            writer.write(out);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("serializing to a byte array", e);
        }
    }

    private static void writeStringMap(CodedOutputStream out, int field, Map<String, String> map) throws IOException {
        for (Map.Entry<String, String> e : map.entrySet()) {
            byte[] entry = serialize(o -> {
                o.writeString(1, e.getKey());
                o.writeString(2, e.getValue());
            });
            out.writeByteArray(field, entry);
        }
    }

    private static void writeMessageEntry(CodedOutputStream out, int field, String key, byte[] value) throws IOException {
        byte[] entry = serialize(o -> {
            o.writeString(1, key);
            o.writeByteArray(2, value);
        });
        out.writeByteArray(field, entry);
    }

    private static void readStringEntry(byte[] entry, Map<String, String> into) throws IOException {
        Object[] pair = readEntry(entry, false);
        into.put((String) pair[0], (String) pair[1]);
    }

    private static Object[] readMessageEntry(byte[] entry) throws IOException {
        return readEntry(entry, true);
    }

    private static Object[] readEntry(byte[] entry, boolean messageValue) throws IOException {
        CodedInputStream in = CodedInputStream.newInstance(entry);
        String key = "";
        Object value = messageValue ? new byte[0] : "";
        int tag;
        while ((tag = in.readTag()) != 0) {
            int field = WireFormat.getTagFieldNumber(tag);
            if (field == 1) {
                key = in.readString();
            } else if (field == 2) {
                value = messageValue ? in.readByteArray() : in.readString();
            } else {
                in.skipField(tag);
            }
        }
        return new Object[]{key, value};
    }

    private static boolean isTag(int tag, int field, int wireType) {
        return WireFormat.getTagFieldNumber(tag) == field && WireFormat.getTagWireType(tag) == wireType;
    }

    private static <K, V> void putAllChecked(Map<K, V> into, Map<K, V> all) {
        for (Map.Entry<K, V> e : all.entrySet()) {
            into.put(checkNotNull(e.getKey()), checkNotNull(e.getValue()));
        }
    }

    private static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
