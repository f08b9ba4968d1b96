package com.valsalin.framework.ocr;

import com.valsalin.framework.ocr.config.OcrConfig;
import com.valsalin.framework.ocr.impl.aliyun.AliyunOcrClient;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@AllArgsConstructor
@Component
public class ValsaLinOcrClientManager {
    private final static Logger log = LoggerFactory.getLogger(ValsaLinOcrClientManager.class);

    /**
     * OCR客户端Map
     */
    @Getter
    private final Map<String, IOcrClient> ocrClientMap = new HashMap<>();

    /**
     * OCR配置
     */
    private final OcrConfig ocrConfig;

    /**
     * 阿里云OCR客户端
     */
    private final AliyunOcrClient defaultOcrClient;

    /**
     * 添加OCR客户端
     *
     * @param name OCR客户端别名
     */
    public void addOcrClient(String name, IOcrClient ocrClient) {
        // A second bean with the same code throws here, failing that bean's initialization.
        if (ocrClientMap.containsKey(name)) {
            throw new RuntimeException("OcrClient.Bean.Exist.Name=" + name);
        } else {
            ocrClientMap.put(name, ocrClient);
            if (log.isInfoEnabled()) {
                log.info("SmsChannelManager.addSmsClient.Name={},Class={}", name, ocrClient.getClass());
            }
        }
    }

    /**
     * 获取当前OCR客户端
     */
    public IOcrClient getCurrentOcrClient() {
        // Matching ignores case, so a configured "ALIYUN" selects the "aliyun" client. No match,
        // including an unset type, falls back to the injected Aliyun client.
        for (String code : ocrClientMap.keySet()) {
            if (StringUtils.equalsIgnoreCase(code, ocrConfig.getOcrClientType())) {
                return ocrClientMap.get(code);
            }
        }
        return defaultOcrClient;
    }

}
