/*
 * Describes one table's batch id request for IdSequenceGenerator: which table, which Redis counter
 * key and how many ids. Both getters fill in missing values lazily and store them back in the
 * fields.
 */
package com.valsalin.framework.sequence;

import com.valsalin.framework.sequence.repository.redis.RedisSequenceKeyNames;

import org.apache.commons.lang3.StringUtils;

public class GenerateSequenceRequest {

    private String tableName;
    private Class<?> modelClass;
    private String sequenceKey;
    private int size;

    public String getTableName() {


        if (StringUtils.isEmpty(tableName)) {
            // Without an explicit name, the table name comes from the model class's annotation or
            // its class name.
            tableName = SequenceModelUtil.getTableName(modelClass);
        }

        return tableName;
    }

    public String getSequenceKey() {

        if (StringUtils.isEmpty(sequenceKey)) {
            // A missing key is derived from the stored tableName field and then kept for later
            // calls.
            sequenceKey = RedisSequenceKeyNames.generateIdSequenceKey(tableName);
        }
        return sequenceKey;
    }

    public void setTableName(final String tableName) {
        this.tableName = tableName;
    }

    public Class<?> getModelClass() {
        return this.modelClass;
    }

    public void setModelClass(final Class<?> modelClass) {
        this.modelClass = modelClass;
    }

    public void setSequenceKey(final String sequenceKey) {
        this.sequenceKey = sequenceKey;
    }

    public int getSize() {
        return this.size;
    }

    public void setSize(final int size) {
        this.size = size;
    }
}
