/*
 * Holds one row of the send_mq_task_info table through the MyBatis-Plus @TableName mapping,
 * describing a message queue send task: where it goes (instance, topic, tag, key, sharding and
 * partition keys, type, config name), its body, its status and next send time, the send result
 * with failure count and latest reason, and consumption tracking. Lombok @Data generates the
 * accessors, equals, hashCode and toString, and the class adds these fields to those inherited
 * from BaseDo.
 */
package com.valsalin.framework.mq.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.valsalin.framework.model.BaseDo;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * @desc: mq发送任务表
 */
@Data
@TableName("send_mq_task_info")
public class SendMqTaskInfo extends BaseDo implements Serializable {

    /**
     * A fixed value keeps the serialized form stable across recompiles; changing it makes Java
     * reject earlier serialized instances with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 原单据ID
     */
    private Long sourceBillId;

    /**
     * 原单据编码
     */
    private String sourceBillCode;

    /**
     * Mq集群ID
     */
    private String mqInstanceId;

    /**
     * Mq主题
     */
    private String mqTopic;

    /**
     * Mq标签
     */
    private String mqTag;

    /**
     * Mq消息key
     */
    private String mqKey;

    /**
     * Mq消息体
     */
    private String mqBody;

    /**
     * Mq分片键
     */
    private String mqShardingKey;

    /**
     * Mq配置变量名称
     */
    private String mqConfigName;

    /**
     * Mq分区键
     */
    private String mqPartitionKey;

    /**
     * MQ类型
     */
    private String mqType;

    /**
     * MQ任务状态
     */
    private String mqTaskStatus;

    /**
     * 下次发送时间
     */
    private Date nextSendTime;

    /**
     * 发送的消息ID
     */
    private String sendMsgId;

    /**
     * 已发送时间
     */
    private Date sendDateTime;

    /**
     * 发送失败次数
     */
    private Integer sendFailedTimes;

    /**
     * Mq发送失败原因(最新一次发送失败原因)
     */
    private String sendFailedReason;

    /**
     * 发送成功后核查MQ不在当前集群总次数
     */
    private Integer checkMqNotAtInstanceTimes;

    /**
     * 最新已成功消费时间
     */
    private Date consumeDateTime;

    /**
     * 最新已成功消费的节点
     */
    private String consumeClientList;

    /**
     * 已成功消费总次数
     */
    private Integer consumeTimes;

    /**
     * 备注
     */
    private String remarks;

}
