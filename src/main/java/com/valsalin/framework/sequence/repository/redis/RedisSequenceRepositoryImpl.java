/*
 * Reads sequence definitions stored as JSON in one Redis hash and hands out numbers from
 * per-sequence Redis string counters, all through the template held by RedisHelper. A definition
 * is looked up by sequence name as a hash field, while each counter lives under its own key built
 * from the sequence name and an optional date value, so each date value starts a separate count.
 */
package com.valsalin.framework.sequence.repository.redis;

import com.alibaba.fastjson.JSON;
import com.valsalin.framework.redis.RedisHelper;
import com.valsalin.framework.sequence.ISequenceRepository;
import com.valsalin.framework.sequence.model.SequenceInfo;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class RedisSequenceRepositoryImpl implements ISequenceRepository {

    @Override
    public SequenceInfo selectSequenceEntity(String sequenceName) {
        Boolean hasTemplateKey = RedisHelper.getRedisTemplate().hasKey(RedisSequenceKeyNames.SEQUENCE_ENGINE_TEMPLATE_REDIS_KEY);
        if (BooleanUtils.isTrue(hasTemplateKey)) {
            String sequenceValue = (String) RedisHelper.getRedisTemplate().opsForHash().get(RedisSequenceKeyNames.SEQUENCE_ENGINE_TEMPLATE_REDIS_KEY, sequenceName);
            if (StringUtils.isNotEmpty(sequenceValue)) {
                return JSON.parseObject(sequenceValue, SequenceInfo.class);
            }
        }
        return null;
    }

    /**
     * 构建单据流水号Key
     *
     * @param sequenceName the sequence name
     * @param currentDate  the current date
     * @return the string
     */
    private String buildSequenceValueHashKey(final String sequenceName, final String currentDate) {
        // Joins the name and date with a dot; a blank date gives the bare name.
        final StringBuilder sb = new StringBuilder();

        sb.append(sequenceName);
        if (StringUtils.isNotBlank(currentDate)) {
            sb.append(".").append(currentDate);
        }

        return sb.toString();
    }


    @Override
    public Long generateNextSequenceNumber(String sequenceName, String dateValue, Long startNumber, Long increment, long expireTimeout) {
        String sequenceKey = RedisSequenceKeyNames.generateSequenceEngineValue(sequenceName, dateValue);
        Boolean setResult = true;
        if (expireTimeout > 0) {
            // The timeout is set only when the key is created, so once it expires the next call
            // restarts the count at startNumber.
            setResult = RedisHelper.getRedisTemplate().opsForValue().setIfAbsent(sequenceKey, String.valueOf(startNumber), expireTimeout, TimeUnit.SECONDS);
        } else {
            setResult = RedisHelper.getRedisTemplate().opsForValue().setIfAbsent(sequenceKey, String.valueOf(startNumber));
        }

        //初始化序列
        if (BooleanUtils.isTrue(setResult)) {
            return startNumber;
        }

        //序列器初始值为StartNumber, 因此自增Increment后将返回正确结果.
        return RedisHelper.getRedisTemplate().opsForValue().increment(sequenceKey, increment);
    }

}
