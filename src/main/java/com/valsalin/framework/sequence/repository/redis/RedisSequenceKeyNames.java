package com.valsalin.framework.sequence.repository.redis;

import org.apache.commons.lang3.StringUtils;

/**
 * The class Redis sequence key names.
 *
 */
public final class RedisSequenceKeyNames {

    private RedisSequenceKeyNames() {

    }

    /**
     * The constant ID_SEQUENCE_REDIS_KEY.
     */
    public static final String ID_SEQUENCE_REDIS_KEY = "valsalin:sequence:id";

    /**
     * Generate id sequence key string.
     *
     * @param tableName the table name
     * @return the string
     */
    public static String generateIdSequenceKey(final String tableName) {
        // Lower-casing makes Order and order share one counter, e.g. ORDER_ITEM gives
        // valsalin:sequence:id:order_item. A null tableName throws NullPointerException.
        return ID_SEQUENCE_REDIS_KEY + ":" + tableName.toLowerCase();
    }

    /**
     * The constant SEQUENCE_ENGINE_TEMPLATE_REDIS_KEY.
     */
    public static final String SEQUENCE_ENGINE_TEMPLATE_REDIS_KEY = "valsalin:sequence:engine:template";

    /**
     * The constant SEQUENCE_ENGINE_VALUE_REDIS_KEY.
     */
    public static final String SEQUENCE_ENGINE_VALUE_REDIS_KEY = "valsalin:sequence:engine:value";

    /**
     * Generate sequence engine value string.
     *
     * @param sequenceName the sequence name
     * @param dateValue    the date value
     * @return the string
     */
    public static String generateSequenceEngineValue(final String sequenceName, final String dateValue) {
        // A null or empty dateValue gives a key without a period suffix. Otherwise the date is
        // appended, so each period counts in its own key.
        if (StringUtils.isEmpty(dateValue)) {
            return SEQUENCE_ENGINE_VALUE_REDIS_KEY + ":" + sequenceName;
        } else {
            return SEQUENCE_ENGINE_VALUE_REDIS_KEY + ":" + sequenceName + ":" + dateValue;
        }
    }
}
