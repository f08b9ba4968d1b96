package com.valsalin.framework.mq;

import com.valsalin.framework.mq.config.SendMqTaskConfig;
import com.valsalin.framework.mq.config.producer.ChildMqProducerConfig;
import com.valsalin.framework.mq.config.producer.MqProducerConfig;
import com.valsalin.framework.mq.entity.SendMqTaskInfo;
import com.valsalin.framework.mq.enums.MqTaskStatus;
import com.valsalin.framework.mq.enums.MqType;
import com.valsalin.framework.mq.initial.NormalMqProducerInitial;
import com.valsalin.framework.mq.initial.OrderMqProducerInitial;
import com.valsalin.framework.mq.repository.SendMqTaskRepository;
import com.valsalin.framework.sequence.IdSequenceGenerator;

import java.util.Date;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections4.MapUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class SendMqTaskBuilder {

    private final NormalMqProducerInitial producerInitial;

    private final OrderMqProducerInitial orderMqProducerInitial;

    private final IdSequenceGenerator idSequenceGenerator;

    private final SendMqTaskRepository sendMqTaskRepository;

    private final SendMqTaskConfig sendMqTaskConfig;

    /**
     * 发送普通mq消息任务
     *
     * @param sourceBillId  源单据id，可空
     * @param sourceBillCode 源单据编号，可空
     * @param mqConfigName  mq配置名称
     * @param mqTopic       mq topic
     * @param mqTag         mq tag
     * @param mqKey         mq key
     * @param mqBody        mq body
     * @return 任务创建结果
     */
    public boolean createSendNormalMqTask(Long sourceBillId, String sourceBillCode, String mqConfigName, String mqTopic, String mqTag, String mqKey, String mqBody) {
        // Non-ordered messages carry an empty sharding key, and their partition key is derived
        // from the body instead.
        return createSendMqTask(sourceBillId, sourceBillCode, mqConfigName, mqTopic, mqTag, mqKey, mqBody, "", MqType.NORMAL);
    }

    /**
     * 发送顺序MQ消息任务
     *
     * @param sourceBillId  源单据id，可空
     * @param sourceBillCode 源单据编号，可空
     * @param mqConfigName  mq消息配置名称
     * @param mqTopic       mq消息topic
     * @param mqTag         mq消息tag
     * @param mqKey         mq消息key
     * @param mqBody        mq消息内容
     * @param mqShardingKey 顺序消息分片key
     * @return 任务创建结果
     */
    public boolean createSendOrderMqTask(Long sourceBillId, String sourceBillCode, String mqConfigName, String mqTopic, String mqTag, String mqKey, String mqBody, String mqShardingKey) {
        return createSendMqTask(sourceBillId, sourceBillCode, mqConfigName, mqTopic, mqTag, mqKey, mqBody, mqShardingKey, MqType.ORDER_MQ);
    }

    /**
     * 发送广播消息任务
     *
     * @param sourceBillId  源单据id，可空
     * @param sourceBillCode 源单据编号，可空
     * @param mqConfigName  mq消息配置名称
     * @param mqTopic       mq消息topic
     * @param mqTag         mq消息tag
     * @param mqKey         mq消息key
     * @param mqBody        mq消息内容
     * @return 任务创建结果
     */
    public boolean createSendBroadcastMqTask(Long sourceBillId, String sourceBillCode, String mqConfigName, String mqTopic, String mqTag, String mqKey, String mqBody) {
        return createSendMqTask(sourceBillId, sourceBillCode, mqConfigName, mqTopic, mqTag, mqKey, mqBody, "", MqType.BROADCAST_MQ);
    }

    /**
     * Both config checks throw before anything is saved, so a missing config never leaves a
     * half-built task.
     */
    private boolean createSendMqTask(Long sourceBillId, String sourceBillCode, String mqConfigName, String mqTopic, String mqTag, String mqKey, String mqBody, String mqShardingKey, MqType mqType) {
        String mqInstanceId = "";
        MqProducerConfig producerConfig;
        // 顺序消息的配置和普通消息不同
        if (mqType == MqType.ORDER_MQ) {
            producerConfig = orderMqProducerInitial.getCurrentMqProducerConfig();
        } else {
            producerConfig = producerInitial.getCurrentMqProducerConfig();
        }
        if (producerConfig == null) {
            throw new RuntimeException("未查询到对应MQ 发送配置信息！");
        }

        // 子配置
        if (MapUtils.isNotEmpty(producerConfig.getConfigList())) {
            ChildMqProducerConfig childMqProducerConfig = producerConfig.getConfigList().get(mqConfigName);
            if (childMqProducerConfig == null) {
                throw new RuntimeException("未查询到对应MQ Config=" + mqConfigName + " 配置信息！");
            }
            mqInstanceId = childMqProducerConfig.getMqInstanceId();
        }

        // Ordered messages hash the caller's sharding key, so messages sharing a key land in the
        // same slice.
        String partitionSource = mqShardingKey;

        // 非顺序消息根据mqBody自动计算partitionKey
        if (mqType != MqType.ORDER_MQ) {
            partitionSource = mqBody;
        }
        // The partition key is the hash modulo the slice count, always in 0..n-1, so with the
        // default of 1 it is always "0". A slice count of 0 throws here.
        String mqPartitionKey = String.valueOf(Math.floorMod(Objects.hashCode(partitionSource), sendMqTaskConfig.getTaskSliceNumber()));

        SendMqTaskInfo sendMqTaskInfo = new SendMqTaskInfo();
        sendMqTaskInfo.setMqInstanceId(mqInstanceId);
        sendMqTaskInfo.setSourceBillId(sourceBillId);
        sendMqTaskInfo.setSourceBillCode(sourceBillCode);
        sendMqTaskInfo.setMqTopic(mqTopic);
        sendMqTaskInfo.setMqTag(mqTag);
        sendMqTaskInfo.setMqKey(mqKey);
        sendMqTaskInfo.setMqBody(mqBody);
        sendMqTaskInfo.setMqShardingKey(mqShardingKey);
        sendMqTaskInfo.setMqType(mqType.getCode());
        sendMqTaskInfo.setMqPartitionKey(mqPartitionKey);
        sendMqTaskInfo.setMqConfigName(mqConfigName);
        sendMqTaskInfo.setMqTaskStatus(MqTaskStatus.WAIT_SEND.getCode());
        // Setting the next send time to now makes the task due on the first scan.
        sendMqTaskInfo.setNextSendTime(new Date());
        sendMqTaskInfo.setCreateTime(new Date());
        // Tasks are always recorded under the fixed system user id 1.
        sendMqTaskInfo.setCreateUserId(1L);
        sendMqTaskInfo.setCreateUserName("系统管理员");
        sendMqTaskInfo.setUpdateTime(new Date());
        sendMqTaskInfo.setUpdateUserId(1L);
        sendMqTaskInfo.setUpdateUserName("系统管理员");
        sendMqTaskInfo.setIsDelete(0);
        sendMqTaskInfo.setId(idSequenceGenerator.generateId(SendMqTaskInfo.class));
        return sendMqTaskRepository.save(sendMqTaskInfo);
    }


}
