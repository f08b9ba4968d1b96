package com.valsalin.framework.mq.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.valsalin.framework.mq.exception.SendMqException;
import com.valsalin.framework.mq.initial.OrderMqProducerInitial;

import java.util.Objects;
import java.util.UUID;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 顺序消息发送工具类
 *
 */
@Component
public class OrderMqProducerHelper {

    private static final Logger log = LoggerFactory.getLogger(OrderMqProducerHelper.class);

    private final OrderMqProducerInitial orderProducerInitial;

    @Autowired
    public OrderMqProducerHelper(OrderMqProducerInitial orderProducerInitial) {
        this.orderProducerInitial = orderProducerInitial;
    }

    /**
     * 发送顺序消息
     *
     * @param object
     * @param topic
     * @param tag
     * @return
     * @throws SendMqException
     */
    public String sendOrderMessage(Object object, String topic, String tag) throws SendMqException {
        return sendOrderMessage("default", object, topic, tag);
    }

    /**
     * 发送顺序消息
     *
     * @param configName
     * @param object
     * @param topic
     * @param tag
     * @return
     * @throws SendMqException
     */
    public String sendOrderMessage(String configName, Object object, String topic, String tag) throws SendMqException {
        return sendOrderMessage(configName, object, topic, tag, UUID.randomUUID().toString());
    }

    /**
     * 发送顺序消息
     *
     * @param object
     * @param topic
     * @param tag
     * @param msgKey
     * @return
     * @throws SendMqException
     */
    public String sendOrderMessage(Object object, String topic, String tag, String msgKey) throws SendMqException {
        return sendOrderMessage("default", object, topic, tag, msgKey);
    }

    /**
     * 发送顺序消息
     *
     * @param configName
     * @param object
     * @param topic
     * @param tag
     * @param msgKey
     * @return
     * @throws SendMqException
     */
    public String sendOrderMessage(String configName, Object object, String topic, String tag, String msgKey) throws SendMqException {
        return sendOrderShardMsg(configName, object, topic, tag, msgKey, "ALL");
    }

    /**
     * 发送顺序消息
     *
     * @param object
     * @param topic
     * @param tag
     * @param shardingKey
     * @return
     * @throws SendMqException
     */
    public String sendOrderShardMsg(Object object, String topic, String tag, String shardingKey) throws SendMqException {
        return sendOrderShardMsg("default", object, topic, tag, shardingKey);

    }

    /**
     * 发送顺序消息
     *
     * @param configName
     * @param object
     * @param topic
     * @param tag
     * @param shardingKey
     * @return
     * @throws SendMqException
     */
    public String sendOrderShardMsg(String configName, Object object, String topic, String tag, String shardingKey) throws SendMqException {
        return sendOrderShardMsg(configName, object, topic, tag, UUID.randomUUID().toString(), shardingKey);

    }

    /**
     * 发送顺序消息
     *
     * @param object
     * @param topic
     * @param tag
     * @param msgKey
     * @param shardingKey
     * @return
     * @throws SendMqException
     */
    public String sendOrderShardMsg(Object object, String topic, String tag, String msgKey, String shardingKey) throws SendMqException {
        return sendOrderShardMsg("default", object, topic, tag, msgKey, shardingKey);
    }

    /**
     * 发送顺序消息
     *
     * @param configName
     * @param object
     * @param topic
     * @param tag
     * @param msgKey
     * @param shardingKey
     * @return
     * @throws SendMqException
     */
    public String sendOrderShardMsg(String configName, Object object, String topic, String tag, String msgKey, String shardingKey) throws SendMqException {
        // This runs outside the try block, so a null object throws NullPointerException here
        // directly instead of SendMqException.
        log.info("sendOrderMsg param-:" + object.toString());
        try {
            // A null producer fails at the send call below, and the catch turns that into
            // SendMqException.
            DefaultMQProducer producerBean = orderProducerInitial.getMqProducer(configName);

            Message msg = new Message(topic, tag, MsgConvertUtil.objectSerialize(object));
            msg.setKeys(msgKey);

            //发送消息，并指定队列分片键
            int mqShardingIndex = Objects.hashCode(shardingKey);
            // Any sharding key works (its hash is used). The selector picks the queue at
            // floorMod(hash, queue count), never negative. Messages sharing a key therefore stay
            // on one queue and keep their order while the queue count is unchanged.
            SendResult sendResult = producerBean.send(msg, (queues, message, shardingIndex) -> {
                // The cast holds because the argument passed after the selector is the boxed int
                // computed above.
                Integer id = (Integer) shardingIndex;
                int index = Math.floorMod(id, queues.size());
                return queues.get(index);
            }, mqShardingIndex);

            Object paramObject = JSON.toJSON(object);
            if (sendResult == null) {
                log.error("sendOrderMsg fail tag-:" + tag + " topic:" + topic + " send error" + JSON.toJSONStringWithDateFormat(paramObject, "yyyy-MM-dd HH:mm:ss",SerializerFeature.WriteMapNullValue));
                throw new Exception("返回为空，请检查！");
            } else {
                log.info("sendOrderMsg success tag-:" + tag + " topic:" + topic + " sendResult MsgId=" + sendResult.getMsgId());
            }
            return sendResult.getMsgId();
        } catch (Exception e) {
            log.error("sendOrderMsg MQUtil sendMsg tag:{}; msgKey:{}", tag, msgKey, e);
            // The thrown exception carries neither the cause nor the key; only the log line above
            // records them.
            throw new SendMqException("消息发送失败，请稍后重试！");
        }
    }
}
