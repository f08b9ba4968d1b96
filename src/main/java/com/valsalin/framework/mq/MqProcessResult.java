package com.valsalin.framework.mq;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * MQ消息处理结果
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MqProcessResult {

    /**
     * 是否处理成功
     */
    private boolean success;

    /**
     * 处理结果信息
     */
    private String message;
}
