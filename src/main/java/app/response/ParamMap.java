package app.response;

import com.google.common.base.CaseFormat;

import java.util.HashMap;
import java.util.Objects;

/**
 * Parameter Map
 */
public class ParamMap extends HashMap<String, Object> {

    public ParamMap() { super(); }

    /**
     * Get int parameters
     * @param key Key to get
     * @return Parsed value, or 0 if missing or not a number
     */
    public int getInt(String key) {
        // Any parse failure, including values beyond the int range, returns 0. A stored 0 also
        // returns 0, so 0 cannot tell a missing key from a zero.
        try {
            Object value = this.get(key);
            // A null value becomes "", which parseInt rejects, so a missing key ends up as 0.
            int parse = Integer.parseInt( value==null ? "" : value.toString().trim() );
            if(parse != 0) {
                return parse;
            }
        } catch (Exception ignore) {
        }
        return 0;
    }

    /**
     * Get String parameters
     * @param key Key to get
     * @return Trimmed value, or "" if missing
     */
    public String getString(String key) {
        Object value = this.get(key);
        return value==null ? "" : value.toString().trim();
    }

    /**
     * Put new item, converting the key from upper snake case to lower camel case
     * @param key Key to put
     * @param value Value to put
     * @return Object of Override method
     */
    @Override
    public Object put(String key, Object value) {
        // A null key throws NullPointerException here, although a plain HashMap accepts null keys.
        Objects.requireNonNull(key);
        // The key is stored converted, so get() must use the converted form. putRaw stores a key
        // unchanged.
        String camelKey = CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, key);
        return super.put(camelKey, value);
    }

    /**
     * Put new item
     * @param key Key to put
     * @param value Value to put
     * @return Object of Override method
     */
    public Object putRaw(String key, Object value) {
        // This skips both the key conversion and the null-key check.
        return super.put(key, value);
    }

}
