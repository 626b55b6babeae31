package com.alibaba.datax.common.element;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the host's API: one typed value of a record; the as* methods convert from the raw value.
 */
public class Column {

    /**
     * DataX's own Type also has BAD, NULL and INT; this stub lists only these six, so no column
     * here can carry those types.
     */
    public enum Type {
        LONG, DOUBLE, STRING, DATE, BOOL, BYTES
    }

    private final Type type;

    private final Object rawData;

    public Column(Type type, Object rawData) {
        this.type = type;
        this.rawData = rawData;
    }

    public Type getType() {
        return type;
    }

    public Object getRawData() {
        return rawData;
    }

    public BigDecimal asBigDecimal() {
        if (rawData == null) {
            return null;
        }
        if (rawData instanceof Date) {
            return BigDecimal.valueOf(((Date) rawData).getTime());
        }
        return new BigDecimal(rawData.toString());
    }

    public Double asDouble() {
        BigDecimal value = asBigDecimal();
        return value == null ? null : value.doubleValue();
    }

    public Long asLong() {
        BigDecimal value = asBigDecimal();
        return value == null ? null : value.longValue();
    }

    public Boolean asBoolean() {
        if (rawData == null || rawData instanceof Boolean) {
            return (Boolean) rawData;
        }
        return Boolean.valueOf(rawData.toString());
    }

    public Date asDate() {
        if (rawData == null || rawData instanceof Date) {
            return (Date) rawData;
        }
        if (rawData instanceof Number) {
            return new Date(((Number) rawData).longValue());
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(rawData.toString());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + rawData, e);
        }
    }
}
