/*
 * Turns payment-server response text into either a boolean or a MapResult of top-level JSON
 * fields, after first checking the text for a server error object. parseBoolean and parseResult
 * both call checkError before their own parsing, so an error body of the form
 * {"error":{"code":..,"message":..}} comes out as a PayException with the server's code instead of
 * being read as data. MapResult then gives typed access to the parsed values, which keep the
 * org.json types the tokener produced. Its getStringMap flattens a JSON array of objects into a
 * string map.
 */
package com.lanrevan.core.pay;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.lanrevan.base.exception.PayException;
import com.lanrevan.data.ErrorCode;

public class ResponseParser {

    /**
     * A null response gives false without any check. Otherwise an error object throws, and only
     * the text true, in any case and with surrounding whitespace ignored, gives true.
     */
    public static boolean parseBoolean(String strResponse) throws PayException {
        if (strResponse == null) {
            return false;
        }
        checkError(strResponse);
        return "true".equalsIgnoreCase(strResponse.trim());
    }

    public static MapResult parseResult(String strResponse) throws PayException {
        Map<String, Object> map = new HashMap<String, Object>();

        // Runs before parsing, so an error body becomes a PayException with the server's code
        // rather than a map holding an error entry.
        checkError(strResponse);
        try {
            JSONTokener jsonParser = new JSONTokener(strResponse);

            // 此时还未读取任何json文本，直接读取就是一个JSONObject对象。
            // 如果此时的读取的结果不是JSONObject对象，抛出异常
            JSONObject jsonObj = (JSONObject) jsonParser.nextValue();
            // A top-level value that is not an object, such as a JSON array, fails the cast above
            // with ClassCastException, which the generic catch below turns into DATA_ERROR.
            Iterator<?> it = jsonObj.keys();

            while (it.hasNext()) {
                String key = (String) it.next();
                // Values are stored exactly as parsed, so nested objects stay JSONObject and
                // arrays stay JSONArray, and the typed getters of MapResult depend on these
                // runtime types.
                Object value = jsonObj.get(key);
                map.put(key, value);
            }
        } catch (JSONException ex) {
            StackTraceElement[] ts = ex.getStackTrace();
            StringBuilder buffer = new StringBuilder();
            for (StackTraceElement t : ts) {
                buffer.append(t.toString()).append("\n");
            }
            // The PayException message is the exception's stack trace joined one frame per line,
            // not any text from the response.
            throw new PayException(ErrorCode.DATA_ERROR, buffer.toString());
        } catch (Exception e) {
            StackTraceElement[] ts = e.getStackTrace();
            StringBuilder buffer = new StringBuilder();
            for (StackTraceElement t : ts) {
                buffer.append(t.toString()).append("\n");
            }
            throw new PayException(ErrorCode.DATA_ERROR, buffer.toString());
        }
        return new MapResult(map);
    }

    /**
     * Wraps the map built by parseResult. The getters differ in what they do for a missing key:
     * getString, getInt, getBoolean and getObject throw DATA_ERROR, optString returns an empty
     * string, and getStringMap returns an empty map.
     */
    public static class MapResult {
        private final Map<String, Object> map;

        private MapResult(Map<String, Object> map) {
            super();
            this.map = map;
        }

        /**
         * Reads the field named by as a JSON array of objects and maps each object's keyStr value
         * to its valueStr value. For [{"id":"a","v":"1"},{"id":"b","v":"2"}] with keyStr id and
         * valueStr v, the result is {"0":"0","a":"1","b":"2"}. A repeated key keeps the later
         * value.
         */
        public HashMap<String, String> getStringMap(String by, String keyStr, String valueStr)
                throws PayException {
            Object result = map.get(by);
            if (result == null) {
                return new HashMap<String, String>();
            }

            HashMap<String, String> hashMap = new HashMap<String, String>();
            // This entry is put before any element, so every result for a present field contains
            // it, and an element whose key is "0" replaces it.
            hashMap.put("0", "0");
            JSONArray json = null;
            try {
                JSONTokener jsonParser = null;
                json = (JSONArray) result;
                for (int i = 0; i < json.length(); i++) {
                    jsonParser = new JSONTokener(json.get(i).toString());
                    JSONObject jsonObj = (JSONObject) jsonParser.nextValue();

                    hashMap.put(jsonObj.getString(keyStr), jsonObj.getString(valueStr));
                }
            } catch (Exception e) {
                System.out.println("key: " + by + " keyStr:" + keyStr + " valueStr:" + valueStr);
                return hashMap;
            }

            return hashMap;
        }

        public String getString(String key) throws PayException {
            Object result = map.get(key);
            if (result == null) {
                throw new PayException(ErrorCode.DATA_ERROR, "key: " + key + " not exsits");
            }
            // A present value of another type, such as a number, makes this cast throw
            // ClassCastException rather than PayException. optString below does the same cast.
            return (String) result;
        }

        public String optString(String key) throws PayException {
            Object result = map.get(key);
            if (result == null) {
                return "";
            }
            return (String) result;
        }

        public int getInt(String key) throws PayException {
            Object result = map.get(key);
            if (result == null) {
                throw new PayException(ErrorCode.DATA_ERROR, "key: " + key + " not exsits");
            }
            // Unboxing succeeds only when the parser stored an Integer. Any other Number type
            // throws ClassCastException.
            return (Integer) result;
        }

        public boolean getBoolean(String key) throws PayException {
            Object result = map.get(key);
            if (result == null) {
                throw new PayException(ErrorCode.DATA_ERROR, "key: " + key + " not exsits");
            }
            return (Boolean) result;
        }

        public Object getObject(String key) throws PayException {
            Object result = map.get(key);
            if (result == null) {
                throw new PayException(ErrorCode.DATA_ERROR, "key: " + key + " not exsits");
            }
            return result;
        }

        @Override
        public String toString() {
            return "MapResult [map=" + map + "]";
        }

    }

    /**
     * Throws PayException only for a JSON object that has an error member. Any other text returns
     * normally, except text that passes the word check below but does not parse.
     */
    private static void checkError(String strResponse) throws PayException {

        if (strResponse == null) {
            return;
        }

        // A substring pre-check: all three words must appear somewhere in the text. So
        // {"status":"ok"} returns at once without parsing, while non-JSON text containing all
        // three words reaches the parser and ends in DATA_ERROR.
        if (!strResponse.contains("error") || !strResponse.contains("code")
                || !strResponse.contains("message")) {
            return;
        }

        try {
            JSONTokener jsonParser = new JSONTokener(strResponse);

            JSONObject jsonObj = (JSONObject) jsonParser.nextValue();
            if (jsonObj.has("error") == false) {
                return;
            }

            JSONObject error = jsonObj.getJSONObject("error");
            if (error != null) {
                int code = error.getInt("code");
                String message = error.getString("message");
                // This exception is caught by the PayException handler below, which keeps the code
                // but replaces the server message with stack-trace text.
                throw new PayException(code, message);
            }

        } catch (JSONException e) {
            StackTraceElement[] ts = e.getStackTrace();
            StringBuilder buffer = new StringBuilder();
            for (StackTraceElement t : ts) {
                buffer.append(t.toString()).append("\n");
            }
            throw new PayException(ErrorCode.DATA_ERROR, " e: " + buffer.toString());
        } catch (PayException e) {
            StackTraceElement[] ts = e.getStackTrace();
            StringBuilder buffer = new StringBuilder();
            for (StackTraceElement t : ts) {
                buffer.append(t.toString()).append("\n");
            }
            throw new PayException(e.getCode(), buffer.toString());
        } catch (Exception e) {
            StackTraceElement[] ts = e.getStackTrace();
            StringBuilder buffer = new StringBuilder();
            for (StackTraceElement t : ts) {
                buffer.append(t.toString()).append("\n");
            }
            throw new PayException(ErrorCode.DATA_ERROR, buffer.toString());
        }
    }

}
