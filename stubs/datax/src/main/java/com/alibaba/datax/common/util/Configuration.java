package com.alibaba.datax.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the host's API: a plug-in's JSON configuration, read by dotted paths such as "solr.socketTimeout".
 */
public class Configuration {

    private final JSONObject root;

    private Configuration(JSONObject root) {
        this.root = root;
    }

    public static Configuration from(String json) {
        return new Configuration(JSON.parseObject(json));
    }

    /**
     * DataX's Configuration also reads list items by paths such as content[0].reader; this stub
     * only walks object keys, so such a path gives null.
     */
    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof JSONObject)) {
                return null;
            }
            node = ((JSONObject) node).get(key);
        }
        return node;
    }

    public String getString(String path) {
        Object value = get(path);
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return JSON.toJSONString(value);
        }
        return value == null ? null : value.toString();
    }

    public String getString(String path, String defaultValue) {
        String value = getString(path);
        return value == null ? defaultValue : value;
    }

    public Integer getInt(String path) {
        String value = getString(path);
        return value == null ? null : Integer.valueOf(value);
    }

    public int getInt(String path, int defaultValue) {
        Integer value = getInt(path);
        return value == null ? defaultValue : value;
    }

    @Override
    public Configuration clone() {
        return from(root.toJSONString());
    }
}
