/*
 * Hands out numeric primary keys per table from a Redis counter, seeding the counter from the
 * table's current maximum id in the database when its key is missing. Single ids come from an
 * atomic increment by 1. Batches reserve a contiguous block per table with one increment by the
 * batch size and derive the ids from the returned upper bound. Table names come from
 * SequenceModelUtil when a model class is given, and the Redis key defaults to
 * RedisSequenceKeyNames.generateIdSequenceKey of the table name. setSequenceStartId moves a
 * counter by overwriting it.
 */
package com.valsalin.framework.sequence;

import com.valsalin.framework.redis.RedisHelper;
import com.valsalin.framework.sequence.repository.mysql.SequenceDbRepositoryImpl;
import com.valsalin.framework.sequence.repository.redis.RedisSequenceKeyNames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.stereotype.Component;

/**
 * id生成策略
 *
 */
@Component
public class IdSequenceGenerator {


    private static final Logger log = LoggerFactory.getLogger(IdSequenceGenerator.class);

    private final SequenceDbRepositoryImpl dbRepository;

    @Autowired
    public IdSequenceGenerator(SequenceDbRepositoryImpl dbRepository) {
        this.dbRepository = dbRepository;
    }


    public void setSequenceStartId(Class<?> modelClass, Long sequenceStartId) {
        this.setSequenceStartId(modelClass, "", sequenceStartId);
    }

    public void setSequenceStartId(Class<?> modelClass, String sequenceKey, Long sequenceStartId) {
        String bizKey = SequenceModelUtil.getTableName(modelClass);
        this.setSequenceStartId(bizKey, sequenceKey, sequenceStartId);
    }

    /**
     * 替换id生成器
     *
     * @param sequenceStartId 此id及后面的id后面统一使用新的id生成器
     */
    public void setSequenceStartId(String tableName, String sequenceKey, Long sequenceStartId) {
        if (StringUtils.isEmpty(sequenceKey)) {
            sequenceKey = RedisSequenceKeyNames.generateIdSequenceKey(tableName);
        }

        // Non-positive start ids are ignored. Overwriting the key makes the next generateId return
        // sequenceStartId + 1, e.g. 5000 yields 5001.
        if (sequenceStartId > 0) {
            RedisHelper.getRedisTemplate().opsForValue().set(sequenceKey, String.valueOf(sequenceStartId));
        }
    }


    public Long generateId(Class<?> modelClass) {
        return this.generateId(modelClass, "");
    }


    public Long generateId(Class<?> modelClass, String sequenceKey) {
        String bizKey = SequenceModelUtil.getTableName(modelClass);
        return this.generateId(bizKey, sequenceKey);
    }


    public Long generateId(final String tableName) {
        String sequenceKey = RedisSequenceKeyNames.generateIdSequenceKey(tableName);
        return this.generateId(tableName, sequenceKey);
    }


    public Long generateId(final String tableName, String sequenceKey) {
        return this.generateId(tableName, sequenceKey, "");
    }


    public Long generateId(final String tableName, String sequenceKey, final String dbConfigName) {
        if (StringUtils.isEmpty(sequenceKey)) {
            sequenceKey = RedisSequenceKeyNames.generateIdSequenceKey(tableName);
        }

        // Seeding only runs when the key is absent; an existing counter is used as is.
        Boolean isExist = RedisHelper.getRedisTemplate().hasKey(sequenceKey);

        if (BooleanUtils.isFalse(isExist)) {
            // A lastId of 0 skips seeding, so the increment below creates the key and returns 1.
            long lastId = dbRepository.selectMaxIdFromTableName(tableName, dbConfigName);
            if (log.isDebugEnabled()) {
                log.debug("IdSequenceGenerator.generateId.LastId={};TableName={}", lastId, tableName);
            }
            if (lastId > 0) {
                // setIfAbsent leaves a key written meanwhile by another caller untouched, so
                // concurrent first calls do not reset each other's progress.
                RedisHelper.getRedisTemplate().opsForValue().setIfAbsent(sequenceKey, String.valueOf(lastId));
            }
        }

        return RedisHelper.getRedisTemplate().opsForValue().increment(sequenceKey, 1);
    }



    public Long[] batchGenerateId(Class<?> modelClass, final int size) {

        return this.batchGenerateId(modelClass, size, "");
    }


    public Long[] batchGenerateId(final Class<?> modelClass, final int size, final String dbConfigName) {

        String tableName = SequenceModelUtil.getTableName(modelClass);

        GenerateSequenceRequest generateSequenceRequest = new GenerateSequenceRequest();
        generateSequenceRequest.setTableName(tableName);
        generateSequenceRequest.setSize(size);

        Map<String, GenerateSequenceRequest> generateSequenceRequestMap = new HashMap<>();
        generateSequenceRequestMap.put(tableName, generateSequenceRequest);

        Map<String, Long[]> result = this.generateId(generateSequenceRequestMap, dbConfigName);
        // The lookup key matches because the result map is keyed by the request's own table name,
        // set just above.
        return result.get(tableName);
    }


    public Map<String, Long[]> generateId(Map<String, GenerateSequenceRequest> generateTableMap) {
        return this.generateId(generateTableMap, "");
    }

    public Map<String, Long[]> generateId(final Map<String, GenerateSequenceRequest> generateTableMap, final String dbConfigName) {

        final List<IdSequenceInfo> sequenceModels = new ArrayList<>();

        RedisHelper.getRedisTemplate().execute(new RedisCallback<Boolean>() {
            @Override
            public Boolean doInRedis(RedisConnection connection) throws DataAccessException {

                // This first pass only records each request's table, key, size and whether the key
                // exists; no counter changes here.
                generateTableMap.forEach((tableName, sequenceRequest) -> {
                    // 构造实体
                    IdSequenceInfo sequenceModel = new IdSequenceInfo(sequenceRequest.getTableName(), sequenceRequest.getSequenceKey(), sequenceRequest.getSize());
                    Boolean isExist = RedisHelper.getRedisTemplate().hasKey(sequenceRequest.getSequenceKey());
                    sequenceModel.setIsExistInRedis(isExist);

                    sequenceModels.add(sequenceModel);
                });
                return true;
            }
        });

        for (IdSequenceInfo sequenceModel : sequenceModels) {

            // Database lookups run between the two Redis passes, and only for keys found missing.
            if (sequenceModel.getIsExistInRedis() == false) {
                long lastId = dbRepository.selectMaxIdFromTableName(sequenceModel.getTableName(), dbConfigName);
                sequenceModel.setStartId(lastId);
            }
        }

        RedisHelper.getRedisTemplate().execute(new RedisCallback<Boolean>() {
            @Override
            public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
                for (IdSequenceInfo sequenceModel : sequenceModels) {

                    if (sequenceModel.getIsExistInRedis() == false) {

                        // Unlike the single-id path, a start id of 0 is still written as the seed.
                        RedisHelper.getRedisTemplate().opsForValue().setIfAbsent(sequenceModel.getSequenceKey(), String.valueOf(sequenceModel.getStartId()));
                    }
                    // One increment by size reserves the whole block; the returned value is the
                    // block's last id.
                    Long maxId = RedisHelper.getRedisTemplate().opsForValue().increment(sequenceModel.getSequenceKey(), sequenceModel.getSize());
                    sequenceModel.setMaxId(maxId);
                }

                return true;
            }
        });

        final HashMap<String, Long[]> result = new HashMap<>();
        for (IdSequenceInfo sequenceModel : sequenceModels) {

            Long[] ids = new Long[sequenceModel.getSize()];
            for (int i = 0; i < sequenceModel.getSize(); i++) {
                if (sequenceModel.getMaxId() > 0L) {
                    // Ids run up to maxId: with seed 100 and size 3 the increment returns 103 and
                    // the array is 101, 102, 103. A non-positive maxId leaves every slot null.
                    ids[i] = sequenceModel.getMaxId() - sequenceModel.getSize() + i + 1;
                }
            }

            // Results are keyed by the request's table name, not by the map key it was submitted
            // under.
            result.put(sequenceModel.getTableName(), ids);
        }
        return result;
    }
}
