package com.valsalin.framework.mq.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * @description: 消息发送任务配置
 */
@Data
@Component
@ConfigurationProperties(prefix = "valsalin.mq.task")
public class SendMqTaskConfig {
    /**
     * 发送MQ任务切片数量
     */
    private int taskSliceNumber = 1;

    /**
     * 分钟数 多久之前的需要发送MQ的任务 不重复发送
     */
    private int sendSuccessMqBeforeMinutes = -10;

    /**
     * 是否启用MQ任务消息不存在重新发送
     */
    private boolean enableMqNotExistResend = false;

    /**
     * 查询单个MQ消息次数 超过一定次数再重新发送
     */
    private int checkNotExistAtInstanceMaxTimesResend = 3;


}
