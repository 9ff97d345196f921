/*
 * Picks the component id and vita name for the device's ABI from a JSON string written into the
 * class. The constructor clears the enabled flag first and sets it only after both values are
 * taken, so a parse failure leaves it disabled.
 */
package meco.web;

import com.android.meco.base.util.AbiUtils;

import meco.logger.MLog;

import org.json.JSONException;
import org.json.JSONObject;

public class FlatCompConfig extends CompConfigBase {

    public FlatCompConfig() {
        loadFlatConfig();
    }

    private void loadFlatConfig() {
        try {
            setEnabled(false);
            String useFlatCompRaw =
                    "{ \"comp_id\": { \"arm32\": \"com.valdanor.pinduoduo.meco.arm32flat\", \"arm64\": \"com.valdanor.pinduoduo.meco.arm64flat\" },"
                            + " \"vita_name\": { \"arm32\": \"arm32flat\", \"arm64\": \"arm64flat\" },"
                            + " \"enable_delete_old_component\": \"true\" }";
            JSONObject useFlatCompJSON = new JSONObject(useFlatCompRaw);
            // Returns with enabled still false and no id set.
            if (!useFlatCompJSON.has("comp_id"))
                return;

            JSONObject componentIdJson = new JSONObject(useFlatCompJSON.optString("comp_id"));
            // On a 64-bit ABI the arm64 entry is used, otherwise the arm32 entry; a missing entry
            // gives an empty string.
            setComponentId(AbiUtils.is64Bit() ? componentIdJson.optString("arm64") : componentIdJson.optString("arm32"));

            if (!useFlatCompJSON.has("vita_name"))
                return;

            JSONObject vitaNameJson = new JSONObject(useFlatCompJSON.optString("vita_name"));
            setVitaName(AbiUtils.is64Bit() ? vitaNameJson.optString("arm64") : vitaNameJson.optString("arm32"));

            // Reached only after both lookups succeed.
            setEnabled(true);
        } catch (JSONException e) {
            MLog.e("Uno.FlatCompRelease", "initFlatExp: exception ", e);
        }

    }

}
