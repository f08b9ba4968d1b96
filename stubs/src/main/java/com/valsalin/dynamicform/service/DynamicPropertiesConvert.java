// Stand-in for the dynamic-form product's column config reader (com.valsalin.dynamicform), members its callers use.
package com.valsalin.dynamicform.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

/**
 * Reads the top-level keys encrypt, decrypt, decryptDefaultValue of a column's columnConfig JSON.
 */
@Slf4j
public class DynamicPropertiesConvert {

    /**
     * Never null; a blank or invalid config gives all false.
     */
    public static ColumnEncryptDecrypt getColumnEncryptType(String columnConfig) {
        ColumnEncryptDecrypt result = new ColumnEncryptDecrypt();
        if (StringUtils.isBlank(columnConfig)) {
            return result;
        }
        try {
            JSONObject config = JSON.parseObject(columnConfig);
            result.setEncrypt(config.getBooleanValue("encrypt"));
            result.setDecrypt(config.getBooleanValue("decrypt"));
            result.setDecryptDefaultValue(config.getString("decryptDefaultValue"));
        } catch (Exception e) {
            log.error("DynamicPropertiesConvert.getColumnEncryptType.ERROR", e);
        }
        return result;
    }

    @Data
    public static class ColumnEncryptDecrypt {

        private boolean encrypt;

        private boolean decrypt;

        private String decryptDefaultValue;
    }
}
