/*
 * Holds a message body paired with a RocketMQ concurrent consume status; Lombok generates the
 * accessors and both the empty and the full constructors.
 */
package com.valsalin.framework.mq.intercept;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;

/**
 * 消费拦截结果
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BeforeConsumeInterceptResult {

    private String messageBody;

    private ConsumeConcurrentlyStatus beforeResult;

}
