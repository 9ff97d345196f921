/*
 * A HashMap from string keys to string values that also groups keys by value. The first key stored
 * with a value becomes that value's group head, and getTypeNode returns the list of every key
 * stored with the same value.
 */
package com.valdanor.router;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TypeNodeMap extends HashMap<String, String> {
    private Map<String, String> inverseMap;
    private Map<String, List<String>> typeNodeMap;

    TypeNodeMap(int initialCapacity) {
        super(initialCapacity);
        inverseMap = new HashMap<>(initialCapacity);
        typeNodeMap = new HashMap<>(initialCapacity);
    }

    /**
     * A later key with an already seen value is appended to the head's list, and a repeated put of
     * the same key appends it again. So put("a","X") then put("b","X") gives [a, b], and a further
     * put("a","X") gives [a, b, a].
     */
    @Override
    public String put(String key, String value) {
        List<String> linkedList = new LinkedList<>();
        linkedList.add(key);
        if (inverseMap.containsKey(value)) {
            String k = SafeCollections.mapGet(inverseMap, value);
            List<String> list = SafeCollections.mapGet(typeNodeMap, k);
            if (list != null) {
                list.add(key);
            }
        } else {
            SafeCollections.mapPut(inverseMap, value, key);
            SafeCollections.mapPut(typeNodeMap, key, linkedList);
        }
        return super.put(key, value);
    }

    /**
     * Returns null for an unknown key; otherwise maps key to value to head and returns the head's
     * list.
     */
    List<String> getTypeNode(String key) {
        String v = get(key);
        if (v != null) {
            String k = SafeCollections.mapGet(inverseMap, v);
            if (k != null && SafeCollections.stringLength(k) > 0) {
                return SafeCollections.mapGet(typeNodeMap, k);
            }
        }
        return null;
    }
}
