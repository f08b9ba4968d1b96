/*
 * Builds formatted document numbers from a named sequence configuration: the config is loaded
 * through the Redis-backed repository, and its template (sequenceRegex) is rendered by Thymeleaf
 * with the caller's JSON as obj and a serial number as sn. The serial number comes from the
 * repository's counter, keyed by sequence name plus an optional date bucket derived from the cycle
 * type, so numbering can restart per day, month or year. A test call renders with sn fixed at 1
 * and never advances the counter.
 */
package com.valsalin.framework.sequence;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.valsalin.framework.sequence.exception.SequenceNotFoundException;
import com.valsalin.framework.sequence.exception.SequenceRuntimeException;
import com.valsalin.framework.sequence.model.CycleType;
import com.valsalin.framework.sequence.model.SequenceInfo;
import com.valsalin.framework.sequence.repository.redis.RedisSequenceRepositoryImpl;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.thymeleaf.ITemplateEngine;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;

/**
 * 单据生成策略
 */
@Component
public class DistributedSequenceGenerator {

    private static final Logger log = LoggerFactory.getLogger(DistributedSequenceGenerator.class);
    private static final Locale DEFAULT_LOCALE = Locale.SIMPLIFIED_CHINESE;
    private final RedisSequenceRepositoryImpl redisSequenceRepository;
    private final ITemplateEngine templateEngine;

    @Autowired
    public DistributedSequenceGenerator(RedisSequenceRepositoryImpl redisSequenceRepository) {
        // With no resolver set, Thymeleaf's default string resolver uses the regex passed to
        // process as the template text itself; this one engine serves every call.
        this.templateEngine = new TemplateEngine();
        this.redisSequenceRepository = redisSequenceRepository;
    }

    /**
     * 构建单据编号
     *
     * @param sequenceName   单据配置的name
     * @param objectJsonParams 对应对象格式的json
     * @param isTest           是测试
     * @return 单据编号
     */
    public String buildSequence(String sequenceName, String objectJsonParams, boolean isTest) {

        // An unknown name fails with SequenceNotFoundException instead of returning null.
        SequenceInfo sequence = redisSequenceRepository.selectSequenceEntity(sequenceName);
        if (sequence == null) {
            String errorMsg = "Cannot.Select.Sequence.Name=" + sequenceName;
            throw new SequenceNotFoundException(errorMsg);
        }

        return buildSequence(sequence, objectJsonParams, isTest);
    }


    public String buildSequence(SequenceInfo sequence, String objectJsonParams, boolean isTest) {

        String regex = sequence.getSequenceRegex();
        String sequenceName = sequence.getName();

        Map<String, Object> params = new HashMap<>(16);

        if (StringUtils.isNotEmpty(objectJsonParams)) {
            // OrderedField keeps the JSON keys in their source order; a null or empty string
            // leaves obj unset, so the template sees no obj variable.
            JSONObject parseJsonObj = JSON.parseObject(objectJsonParams,Feature.OrderedField);
            params.put("obj", parseJsonObj);
        }

        Integer serialNumber = 1;
        params.put("sn", serialNumber);
        // Rendered with sn=1 even outside test mode, so a malformed template throws before the
        // counter is advanced.
        String testResult = parseEngineRegex(regex, params);
        if (isTest) {
            return testResult;
        }

        serialNumber = generateNextSequenceNumber(sequenceName,
                sequence.getIncrementNumber(),
                sequence.getCycleType(),
                sequence.getStartNumber());

        // The limit applies only when maxNo is set and positive, e.g. maxNo 999 with a counter
        // result of 1000 throws; the counter has already moved by then.
        if (sequence.getMaxNo() != null && sequence.getMaxNo() > 0 && serialNumber.intValue() > sequence.getMaxNo()) {
            String errorMsg = "Overload.MaxNo.SequenceName=%s,SerialNumber=%d,MaxNo=%d";
            errorMsg = String.format(errorMsg, sequenceName, serialNumber, sequence.getMaxNo());
            throw new SequenceRuntimeException(errorMsg);
        }

        params.put("sn", serialNumber);

        String buildResult = parseEngineRegex(regex, params);

        if (log.isDebugEnabled()) {
            log.debug("DistributedSequenceGenerator.buildSequence.Name={},Regex={},SerialNumber={},Result={}",
                    sequenceName, regex, serialNumber, buildResult);
        }

        return buildResult;
    }

    /**
     * 解析模板表达式参数并返回单据编号
     *
     * @param regex  表达式
     * @param params 参数
     * @return String
     */
    public String parseEngineRegex(String regex, Map<String, Object> params) {

        try {
            Context context = new Context(DEFAULT_LOCALE, params);
            // Any engine failure is logged together with the template and rethrown wrapped, so
            // callers only see SequenceRuntimeException.
            return templateEngine.process(regex, context);
        } catch (Exception e) {
            log.error("DistributedSequenceGenerator.parseEngineRegex.Error.Regex={}", regex, e);
            throw new SequenceRuntimeException("Parse.Engine.Regex.Error", e);
        }
    }

    /**
     * 生成下一个序号
     *
     * @param sequenceName    序列名称
     * @param increment       步长，增量
     * @param cycleType       循环周期类型：DAY、MONTH、YEAR
     * @param startNumber 起始数字
     * @return Integer
     */
    private Integer generateNextSequenceNumber(String sequenceName, Long increment, String cycleType, Long startNumber) {

        // These defaults mean no date bucket and no expiry, and they are kept when cycleType is
        // blank or parses to DEFAULT.
        String dateValue = "";
        long expireTimeout = 0;
        if (StringUtils.isNotBlank(cycleType)) {
            // 此功能将字符串转为枚举
            CycleType afterParseCycleType = CycleType.parseCycleType(cycleType);
            Date dt = new Date();
            if (afterParseCycleType != CycleType.DEFAULT) {
                // FastDateFormat 是 commons-lang 下的。他是一个线程安全的日期格式化程序。
                dateValue = FastDateFormat.getInstance(afterParseCycleType.getDateFormatter()).format(dt);
                switch (afterParseCycleType) {
                    case DAY:
                        // Timeouts are in seconds and cover at least one cycle: DAY 86400, MONTH
                        // 31 days = 2678400, YEAR 366 days = 31622400.
                        expireTimeout = 24L * 3600L;
                        break;
                    case MONTH:
                        expireTimeout = 31L * 24L * 3600L;
                        break;
                    case YEAR:
                        expireTimeout = 366L * 24L * 3600L;
                        break;
                    default:
                        break;
                }
            }
        }

        Long nextNumber = this.redisSequenceRepository
                .generateNextSequenceNumber(sequenceName, dateValue, startNumber, increment, expireTimeout);

        // A null result from the repository falls back to the step size as the number.
        if (nextNumber == null) {
            return increment.intValue();
        } else {
            return nextNumber.intValue();
        }
    }
}
