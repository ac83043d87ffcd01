package fr.norvodor.sdk.utils.parsers;

import android.os.Bundle;
import android.util.JsonReader;
import android.util.JsonToken;

import fr.norvodor.sdk.utils.core.CpcResult;

import java.io.IOException;

/**
 * Utilities for parsing JSON data
 */
public class JsonUtils {

    /**
     * Hide default constructor
     */
    private JsonUtils() {
    }

    /**
     * Fill bundle with supported types found in JSON reader.
     * Supported types : string, int or boolean.
     * <p>JSON reader must have already read the name of the current value.</p>
     *
     * @param data            Bundle to fill
     * @param name            Name in bundle
     * @param jsonValueReader JSON data stream reader
     * @return CpcResult.RESULT.OK or CpcResult.RESULT.IGNORE if type is not supported
     */
    public static CpcResult.RESULT fillBundle(Bundle data, String name, JsonReader jsonValueReader)
            throws IOException {
        CpcResult.RESULT res = CpcResult.RESULT.OK;
        // peek does not consume the value. Only the matching next* call below does.
        JsonToken val = jsonValueReader.peek();

        switch (val) {
            case STRING:
                data.putString(name, jsonValueReader.nextString());
                break;

            case NUMBER:
                // nextInt throws NumberFormatException for numbers that are not whole or that
                // exceed the int range, such as 1.5.
                try {
                    data.putInt(name, jsonValueReader.nextInt());
                } catch (NumberFormatException e) {
                    // Not an int. The value stays unread and will be ignored.
                    res = CpcResult.RESULT.IGNORE;
                }
                break;

            case BOOLEAN:
                data.putBoolean(name, jsonValueReader.nextBoolean());
                break;

            default:
                // Will be ignored
                res = CpcResult.RESULT.IGNORE;
                // On IGNORE the value is still unread. The caller must skip it before reading the
                // next name.
                break;
        }

        return res;
    }
}
