/*
 * Converts between a string map and a query-style string of key=value pairs joined by "&",
 * URL-encoding keys and values as UTF-8 in both directions.
 */
package com.torlenex.upwords;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class MapUtil {

    /**
     * A null key or value is written as empty text, and pairs follow the map's iteration order.
     * Example: {a: "x y"} gives "a=x+y".
     */
    public static String mapToString(Map<String, String> map) {
        final StringBuilder stringBuilder = new StringBuilder();

        for (String key: map.keySet()) {
            String value  = map.get(key);
            // "&" is written only between pairs, so an empty map yields an empty string.
            if (stringBuilder.length() > 0) stringBuilder.append("&");

            try {
                stringBuilder
                        .append((key != null ? URLEncoder.encode(key, "UTF-8") : ""))
                        .append("=")
                        .append(value != null ? URLEncoder.encode(value, "UTF-8") : "");
            } catch (UnsupportedEncodingException enc) {
                throw new RuntimeException("This method requires UTF-8 encoding support", enc);
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Splits on "&" and then on "=". A pair with no "=" gets an empty value, and a repeated key
     * keeps its last value. Because mapToString encodes any "=" or "&" inside keys and values,
     * splitting on the raw characters round-trips. Example: "a=1&b" gives {a: "1", b: ""}.
     */
    public static Map<String, String> stringToMap(String input) {
        Map<String, String> map   = new HashMap<String, String>();

        String[]  nameValuePairs  = input.split("&");
        for (String nameValuePair : nameValuePairs) {
            String[] nameValue = nameValuePair.split("=");
            try {
                map.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode( nameValue[1], "UTF-8" ) : "");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("This method requires UTF-8 encoding support", e);
            }
        }

        return map;
    }
}
