/*
 * Provides a lenient Gson builder whose reads tolerate mismatched JSON. SafeTypeAdapterFactory
 * wraps the adapter Gson would otherwise use for strings, collections, maps, booleans, the numeric
 * primitives and their boxes, chars and arrays. When the JSON does not fit, these wrappers skip
 * the value and return a default: empty string, empty collection, map or array, false, or zero.
 * Writing always goes straight to the wrapped adapter. DEFAULT_VALUES, filled in the static block,
 * decides which types get the numeric wrapper and which zero they return.
 */
package com.valdanor.pinduoduo.arch.foundation.internal.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GsonUtil {
    /**
     * Maps each primitive and boxed integral and floating-point class to a zero of the boxed type;
     * a class's presence here selects NumberAdapter.
     */
    private static final Map<Class<?>, Number> DEFAULT_VALUES = new HashMap();
    /**
     * Built with no custom instance creators, so default collections and maps are created the same
     * way Gson creates them for the declared type.
     */
    private static final ConstructorConstructor constructorConstructor;

    /**
     * Lenient mode also accepts non-standard JSON such as unquoted names and single-quoted
     * strings.
     */
    public static GsonBuilder safeGson() {
        return new GsonBuilder().setLenient()
                .registerTypeAdapterFactory(new SafeTypeAdapterFactory());
    }

    /**
     * Returns null for classes not in DEFAULT_VALUES, such as BigDecimal, which then keep Gson's
     * usual adapter.
     */
    private static Number defaultValue(Class<?> clazz) {
        return SafeCollections.get(DEFAULT_VALUES, clazz);
    }

    /**
     * Passes only a JSON object, or the array-of-pairs form Gson uses for complex keys, to the
     * delegate. Any other token is skipped and replaced by a new empty map, and a duplicate key
     * also yields an empty map instead of an error.
     */
    static class MapAdapter<K, V> extends DelegatingAdapter {
        private final Supplier<Map<K, V>> mapSupplier;

        MapAdapter(TypeAdapter<?> delegate, Supplier<Map<K, V>> mapSupplier) {
            super(delegate);
            this.mapSupplier = mapSupplier;
        }

        @Override
        public Map<K, V> read(JsonReader reader) throws IOException {
            Map<K, V> result = null;
            if (reader.peek() == JsonToken.BEGIN_ARRAY
                    || reader.peek() == JsonToken.BEGIN_OBJECT) {
                try {
                    //noinspection unchecked
                    result = (Map<K, V>) super.read(reader);
                } catch (JsonParseException e) {
                    // 发生重复key异常, duplicate key: []
                    if (e.getMessage() != null
                            && e.getMessage().startsWith("duplicate key")) {
                        //行为必须和非安全模式下一致, 要把reader的内容解析完, 不过需要跳过所有key
                        if (reader.peek() == JsonToken.END_ARRAY) {
                            // In the array form, Gson throws before closing the duplicate [key,
                            // value] pair, so that pair's own array is closed first.
                            reader.endArray();
                            //不做key的合法性检查, 把内容解析完
                            while (reader.peek() != JsonToken.END_ARRAY) {
                                // Each remaining entry in the array form is a two-element [key,
                                // value] array.
                                reader.beginArray();
                                reader.skipValue();
                                reader.skipValue();
                                reader.endArray();
                            }
                            // Closes the outer array, leaving the reader just after the whole map
                            // value.
                            reader.endArray();
                        } else {
                            //不做key的合法性检查, 把内容解析完
                            while (reader.peek() != JsonToken.END_OBJECT) {
                                //跳过key
                                reader.skipValue();
                                //跳过value
                                reader.skipValue();
                            }
                            // In the object form, the throw leaves the reader right after the
                            // duplicate's value, so the remaining name/value pairs are skipped and
                            // the object is closed.
                            reader.endObject();
                        }
                        //返回空map
                        result = null;
                    } else {
                        //抛出不能处理的异常
                        throw e;
                    }
                }
            } else {
                // null, strings, numbers and booleans are consumed so the next field still lines
                // up.
                reader.skipValue();
            }
            // Example: "abc" or {"a":1,"a":2} both yield a fresh empty map from mapSupplier.
            return result != null ? result : mapSupplier.get();
        }
    }

    /**
     * Only a JSON array reaches the delegate; an object, string or null is skipped and replaced by
     * a new empty collection of the declared type.
     */
    static class CollectionAdapter<E> extends DelegatingAdapter {
        private final Supplier<Collection<E>> collectionSupplier;

        CollectionAdapter(TypeAdapter<?> delegate, Supplier<Collection<E>> collectionSupplier) {
            super(delegate);
            this.collectionSupplier = collectionSupplier;
        }

        @Override
        public Collection<E> read(JsonReader reader) throws IOException {
            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                //noinspection unchecked
                return (Collection<E>) super.read(reader);
            } else {
                reader.skipValue();
                return collectionSupplier.get();
            }
        }
    }

    /**
     * A non-array value becomes a zero-length array of the component's raw class; for an int[]
     * field that is new int[0], not null.
     */
    static class ArrayAdapter extends DelegatingAdapter<Object> {
        private final Class<?> elementClass;

        ArrayAdapter(TypeAdapter<?> delegate, Class<?> elementClass) {
            super(delegate);
            this.elementClass = elementClass;
        }

        @Override
        public Object read(JsonReader reader) throws IOException {
            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                return super.read(reader);
            } else {
                reader.skipValue();
                return Array.newInstance(elementClass, 0);
            }
        }
    }

    /**
     * Reading goes through the String adapter from the same Gson, which under this factory is
     * StringAdapter; the first character is kept ("abc" gives 'a'), and an empty string gives
     * '\0'. The delegate is used only for writing.
     */
    static class CharacterAdapter extends DelegatingAdapter {
        private final TypeAdapter<String> stringAdapter;

        CharacterAdapter(TypeAdapter<?> delegate, TypeAdapter<String> stringAdapter) {
            super(delegate);
            this.stringAdapter = stringAdapter;
        }

        @Override
        public Character read(JsonReader reader) throws IOException {
            String value = stringAdapter.read(reader);
            return !value.isEmpty() ? value.charAt(0) : 0;
        }
    }

    /**
     * JSON null, or any RuntimeException from the delegate such as a number where a boolean is
     * expected, gives false; the failing token is skipped. IOExceptions still propagate.
     */
    static class BooleanAdapter extends DelegatingAdapter {
        BooleanAdapter(TypeAdapter delegate) {
            super(delegate);
        }

        @Override
        public Boolean read(JsonReader reader) throws IOException {
            Boolean value;
            try {
                value = (Boolean) super.read(reader);
            } catch (RuntimeException e) {
                reader.skipValue();
                value = null;
            }
            return value != null ? value : false;
        }
    }

    /**
     * A mismatched token is skipped and JSON null or a failed read gives "" instead of null.
     */
    static class StringAdapter extends DelegatingAdapter {
        StringAdapter(TypeAdapter delegate) {
            super(delegate);
        }

        @Override
        public String read(JsonReader reader) throws IOException {
            String value = null;
            try {
                value = (String) super.read(reader);
            } catch (RuntimeException e) {
                reader.skipValue();
                value = null;
            }
            return value != null ? value : "";
        }
    }

    /**
     * Example: {} given for an int field is skipped and the type's zero from DEFAULT_VALUES is
     * returned; JSON null also gives that zero.
     */
    static class NumberAdapter extends DelegatingAdapter {
        private final Number defaultNumber;

        NumberAdapter(TypeAdapter<?> delegate, Number defaultNumber) {
            super(delegate);
            this.defaultNumber = defaultNumber;
        }

        @Override
        public Number read(JsonReader reader) throws IOException {
            Number value = null;
            try {
                value = (Number) super.read(reader);
            } catch (RuntimeException e) {
                //处理expected a string but was BEGIN_OBJECT类似的异常
                //skip 不支持的格式, 使用默认值
                reader.skipValue();
                value = null;
            }
            return value != null ? value : defaultNumber;
        }
    }

    /**
     * Base class for the wrappers: it forwards both directions, and each subclass overrides only
     * read, so serialization output is unchanged.
     */
    static class DelegatingAdapter<T> extends TypeAdapter<T> {
        private final TypeAdapter<T> delegate;

        DelegatingAdapter(TypeAdapter<?> delegate) {
            //noinspection unchecked
            this.delegate = (TypeAdapter<T>) delegate;
        }

        @Override
        public void write(JsonWriter out, T value) throws IOException {
            delegate.write(out, value);
        }

        @Override
        public T read(JsonReader in) throws IOException {
            return delegate.read(in);
        }
    }

    /**
     * The checks run in order: String, then any Collection or Map subtype, then Boolean, numbers,
     * char and arrays. Returning null lets Gson fall through to its other factories.
     * getDelegateAdapter skips this factory, so a wrapper never wraps itself.
     */
    static class SafeTypeAdapterFactory implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            final Class<? super T> rawType = typeToken.getRawType();
            final Type type = typeToken.getType();
            if (rawType == String.class) {
                return (TypeAdapter<T>) new GsonUtil.StringAdapter(gson.getDelegateAdapter(this, typeToken));
            } else if (Collection.class.isAssignableFrom(rawType)) {
                return new CollectionAdapter<>(gson.getDelegateAdapter(this, typeToken),
                        () -> constructCollection(typeToken));
            } else if (Map.class.isAssignableFrom(rawType)) {
                return new MapAdapter<>(gson.getDelegateAdapter(this, typeToken),
                        () -> constructMap(typeToken));
            } else if (rawType == Boolean.TYPE || rawType == Boolean.class) {
                return (TypeAdapter<T>) new GsonUtil.BooleanAdapter(gson.getDelegateAdapter(this, typeToken));
            } else {
                Number defaultNumber = GsonUtil.defaultValue(rawType);
                if (defaultNumber != null) {
                    //noinspection unchecked
                    return (TypeAdapter<T>) new GsonUtil.NumberAdapter(gson.getDelegateAdapter(this, typeToken),
                            defaultNumber);
                } else if (rawType == char.class || rawType == Character.class) {
                    return (TypeAdapter<T>) new GsonUtil.CharacterAdapter(gson.getDelegateAdapter(this, typeToken),
                            gson.getAdapter(String.class));
                } else if (type instanceof GenericArrayType || (type instanceof Class && ((Class) type).isArray())) {
                    //noinspection unchecked
                    return (TypeAdapter<T>) new GsonUtil.ArrayAdapter(gson.getDelegateAdapter(this, typeToken),
                            $Gson$Types.getRawType($Gson$Types.getArrayComponentType(type)));
                }
            }
            return null;
        }

        /**
         * Uses the shared ConstructorConstructor to create the empty default for the exact
         * declared type, for example a list for a List field.
         */
        private static Collection constructCollection(TypeToken token) {
            return (Collection) constructorConstructor.get(token).construct();
        }

        private static Map constructMap(TypeToken typeToken) {
            return (Map) constructorConstructor.get(typeToken).construct();
        }
    }

    static {
        // other
        SafeCollections.put(DEFAULT_VALUES, Byte.TYPE, Byte.valueOf((byte) 0));
        // Each type is registered in both primitive and boxed form with a zero of the boxed class.
        // Returning a boxed value of a different numeric class would fail when Gson assigns it to
        // the field.
        SafeCollections.put(DEFAULT_VALUES, Byte.class, Byte.valueOf((byte) 0));
        SafeCollections.put(DEFAULT_VALUES, Short.TYPE, Short.valueOf((short) 0));
        SafeCollections.put(DEFAULT_VALUES, Short.class, Short.valueOf((short) 0));
        SafeCollections.put(DEFAULT_VALUES, Integer.TYPE, Integer.valueOf(0));
        SafeCollections.put(DEFAULT_VALUES, Integer.class, Integer.valueOf(0));

        // float
        SafeCollections.put(DEFAULT_VALUES, Float.TYPE, Float.valueOf(0f));
        SafeCollections.put(DEFAULT_VALUES, Float.class, Float.valueOf(0f));
        // double
        SafeCollections.put(DEFAULT_VALUES, Double.TYPE, Double.valueOf(0));
        SafeCollections.put(DEFAULT_VALUES, Double.class, Double.valueOf(0));
        // long
        SafeCollections.put(DEFAULT_VALUES, Long.TYPE, Long.valueOf(0L));
        SafeCollections.put(DEFAULT_VALUES, Long.class, Long.valueOf(0L));

        // Assigned here, after the map is filled, because the field is static final and is first
        // needed when the factory builds collection and map defaults.
        constructorConstructor = new ConstructorConstructor(Collections.<Type, InstanceCreator<?>>emptyMap());
    }
}
