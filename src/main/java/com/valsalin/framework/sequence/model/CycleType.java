package com.valsalin.framework.sequence.model;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each constant carries a date pattern for its period: yyyy gives four digits, yyyyMM six,
 * yyyyMMdd eight. DEFAULT carries an empty pattern.
 */
public enum CycleType {

    /**
     * 无值
     */
    DEFAULT("默认", StringUtils.EMPTY),
    /**
     * 按年
     */
    YEAR("年", "yyyy"),
    /**
     * 按月
     */
    MONTH("月", "yyyyMM"),
    /**
     * 按日
     */
    DAY("日", "yyyyMMdd");
    /**
     * 日志
     */
    private static final Logger log = LoggerFactory.getLogger(CycleType.class);
    /**
     * 描述
     */
    private String desc;
    /**
     * 日期格式化
     */
    private String dateFormatter;

    /**
     * Instantiates a new Cycle type.
     *
     * @param desc          the desc
     * @param dateFormatter the date formatter
     */
    CycleType(final String desc, final String dateFormatter) {
        this.desc = desc;
        this.dateFormatter = dateFormatter;
    }

    /**
     * Gets desc.
     *
     * @return the desc
     */
    public String getDesc() {
        return this.desc;
    }

    /**
     * Sets desc.
     *
     * @param desc the desc
     */
    public void setDesc(final String desc) {
        // Enum constants are single shared instances, so this changes the description for every
        // user in the JVM.
        this.desc = desc;
    }

    /**
     * Gets date formatter.
     *
     * @return the date formatter
     */
    public String getDateFormatter() {
        return this.dateFormatter;
    }

    /**
     * Sets date formatter.
     *
     * @param dateFormatter the date formatter
     */
    public void setDateFormatter(final String dateFormatter) {
        // Changes the pattern on the shared constant for every caller in the JVM.
        this.dateFormatter = dateFormatter;
    }

    /**
     * Parse cycle type cycle type.
     *
     * @param value the value
     * @return the cycle type
     */
    public static CycleType parseCycleType(final String value) {
        CycleType afterParseCycleType;

        // Matching ignores case. Null, blank or unknown names are logged and give DEFAULT rather
        // than throwing.
        try {
            afterParseCycleType = CycleType.valueOf(StringUtils.upperCase(value));
        } catch (Exception ex) {
            log.error("CycleType.parseCycleType.Error", ex);
            afterParseCycleType = DEFAULT;
        }

        return afterParseCycleType;
    }
}
