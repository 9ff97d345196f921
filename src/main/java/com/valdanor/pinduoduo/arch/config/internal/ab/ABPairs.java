/*
 * Stores AB entries as strings in the inherited pair store and parses each one from JSON into an
 * ABItem. The ABItem is then wrapped in a Supplier that yields the experiment's Boolean each time
 * it is asked. apply lets the whole store act as a key-to-supplier function. A null Boolean from a
 * supplier means the entry makes no decision, so callers must handle three states, not two.
 */
package com.valdanor.pinduoduo.arch.config.internal.ab;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.pair.GeneralArbitraryPairs;
import com.valdanor.pinduoduo.arch.foundation.function.Function;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import java.io.Serializable;

/**
 * The type Ab pairs.
 */
public class ABPairs extends GeneralArbitraryPairs<Supplier<Boolean>> implements Function<String, Supplier<Boolean>> {

    private static final int DUMMY = 0;
    private static final int DEVICE = 1;
    private static final int UID = 2;

    /**
     * Supplied lazily; the Gson instance is fetched each time a value is parsed.
     */
    private final Supplier<Gson> gson;

    /**
     * Instantiates a new Ab pairs.
     *
     * @param primaryName the primary name
     * @param gson        the gson
     */
    public ABPairs(String primaryName, Supplier<Gson> gson) {
        super(primaryName, 524288);
        this.gson = gson;
    }

    @Override
    protected Supplier<Boolean> onParse(String value) {
        ABItem abItem;
        try {
            // Malformed JSON is printed and treated like a missing entry, so onParse then returns
            // null rather than throwing.
            abItem = gson.get().fromJson(value, ABItem.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            abItem = null;
        }
        if (abItem == null) {
            return null;
        }

        final ABItem finalAbItem = abItem;
        // The result is computed on every get, not at parse time, so the UID check uses the uid
        // current when the value is read.
        return new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                switch (finalAbItem.type) {
                    case DUMMY:
                        // DUMMY entries always report false, whatever their stored value.
                        return false;
                    case DEVICE:
                        return finalAbItem.value;
                    case UID:
                        String uid = RemoteConfig.getRcProvider().provideUid();
                        // A UID entry counts only if the current uid equals the one the AB data
                        // was fetched for; otherwise, or with no uid, the result is null.
                        if (uid != null && uid.equals(ABWorker.dataUid())) {
                            return finalAbItem.value;
                        }
                        return null;
                    default:
                        // Unknown type codes yield null, the same as a mismatched UID.
                        return null;
                }
            }
        };
    }

    @Override
    public Supplier<Boolean> apply(String key) {
        // Looks up through the inherited get with null as the fallback, so a missing key gives a
        // null supplier.
        return get(key, null);
    }

    /**
     * The type Ab item.
     */
    public static class ABItem implements Serializable {
        @SerializedName("k")
        public String key;
        @SerializedName("v")
        public boolean value;
        @SerializedName("t")
        public int type;
        @SerializedName("h")
        public String reason;

        @Override
        public String toString() {
            return "ABItem{" +
                    "key='" + key + '\'' +
                    ", value=" + value +
                    ", type=" + type +
                    ", reason=" + reason +
                    '}';
        }

    }
}
