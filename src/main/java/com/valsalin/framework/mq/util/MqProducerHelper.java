package com.valsalin.framework.mq.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.valsalin.framework.mq.exception.SendMqException;
import com.valsalin.framework.mq.initial.NormalMqProducerInitial;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * RocketMq生产者工具类
 *
 */
@Component
public class MqProducerHelper {
    private static final Logger log = LoggerFactory.getLogger(MqProducerHelper.class);

    private final NormalMqProducerInitial producerInitial;

    @Autowired
    public MqProducerHelper(NormalMqProducerInitial producerInitial) {
        this.producerInitial = producerInitial;
    }

    /**
     * 发送同步消息
     * @param body
     * @param topic
     * @param tag
     * @return 消息id
     * @throws SendMqException
     */
    public String sendMessage(JSONObject body, String topic, String tag) throws SendMqException {
        // Goes through the four-argument overload, so the message uses the "default" producer
        // config, a fresh UUID key and a synchronous send.
        return sendMessage(body, topic, tag, UUID.randomUUID().toString());
    }

    /**
     * 发送同步消息
     * @param configName
     * @param body
     * @param topic
     * @param tag
     * @return 消息id
     * @throws SendMqException
     */
    public String sendMessage(String configName, JSONObject body, String topic, String tag) throws SendMqException {
        return sendMessage(configName, body, topic, tag, UUID.randomUUID().toString(), false);
    }

    /**
     * 发送同步消息
     * @param body
     * @param topic
     * @param tag
     * @param msgKey 指定消息key
     * @return 消息id
     * @throws SendMqException
     */
    public String sendMessage(JSONObject body, String topic, String tag, String msgKey) throws SendMqException {
        return sendMessage("default", body, topic, tag, msgKey, false);
    }

    /**
     * 发送同步消息
     * @param configName
     * @param body
     * @param topic
     * @param tag
     * @param msgKey 指定消息key
     * @return 消息id
     * @throws SendMqException
     */
    public String sendMessage(String configName, JSONObject body, String topic, String tag, String msgKey) throws SendMqException {
        return sendMessage(configName, body, topic, tag, msgKey, false);
    }

    /**
     * 发送异步消息
     * @param body
     * @param topic
     * @param tag
     * @return 消息id
     * @throws SendMqException
     */
    public String sendMessageAsync(JSONObject body, String topic, String tag) throws SendMqException {
        // Adds a fresh UUID key, then resolves to the "default" config with an asynchronous send.
        return sendMessageAsync(body, topic, tag, UUID.randomUUID().toString());
    }

    /**
     * 发送异步消息
     * @param configName
     * @param body
     * @param topic
     * @param tag
     * @return 消息id
     * @throws SendMqException
     */
    public String sendMessageAsync(String configName, JSONObject body, String topic, String tag) throws SendMqException {
        return sendMessage(configName, body, topic, tag, UUID.randomUUID().toString(), true);
    }

    /**
     * 发送异步消息
     * @param body
     * @param topic
     * @param tag
     * @param msgKey 指定消息key
     * @return 消息id
     * @throws SendMqException
     */
    public String sendMessageAsync(JSONObject body, String topic, String tag, String msgKey) throws SendMqException {
        return sendMessage("default", body, topic, tag, msgKey, true);
    }

    /**
     * 发送异步消息
     * @param configName
     * @param body
     * @param topic
     * @param tag
     * @param msgKey 指定消息key
     * @return 消息id
     * @throws SendMqException
     */
    public String sendMessageAsync(String configName, JSONObject body, String topic, String tag, String msgKey) throws SendMqException {
        return sendMessage(configName, body, topic, tag, msgKey, true);
    }

    /**
     * 发送消息
     * @param configName 指定配置名称
     * @param body 消息内容
     * @param topic 发送的topic
     * @param tag 发送的topic下的tag
     * @param msgKey 指定消息key
     * @param isAsync 是否异步发送
     * @return
     * @throws SendMqException
     */
    public String sendMessage(String configName, final JSONObject body, final String topic, final String tag, String msgKey, Boolean isAsync) throws SendMqException {
        // 如果msgKey为空，则重置为UUID
        if (StringUtils.isEmpty(msgKey)) {
            // Null also counts as empty here, so every message carries a key; in async mode this
            // key is the return value.
            msgKey = UUID.randomUUID().toString();
        }
        if (log.isDebugEnabled()) {
            log.debug("MqProducerHelper.ConfigName={}, Body={}, Topic={}, Tag={}, MsgKey={}", configName, body, topic, tag, msgKey);
        }
        try {
            // The lookup sits inside the try block, so the SendMqException thrown below is caught
            // by the handler at the end and rethrown wrapped, with this one as its cause.
            final DefaultMQProducer producerBean = producerInitial.getMqProducer(configName);
            if (producerBean == null) {
                log.error("ProducerBean.Not.Exist.ConfigName={}", configName);
                throw new SendMqException("ProducerBean.Not.Exist.ConfigName=" + configName);
            }

            Message msg = new Message(topic, tag, MsgConvertUtil.objectSerialize(body));
            // 设置消息的key
            msg.setKeys(msgKey);
            // isAsync is a Boolean and is unboxed here; a null value raises NullPointerException,
            // which the catch below turns into SendMqException.
            if (isAsync) {
                // msgKey may be reassigned above, so it is not effectively final and the callback
                // cannot capture it; this copy can.
                String keyTemp = msgKey;
                producerBean.send(msg, new SendCallback() {
                    @Override
                    public void onSuccess(final SendResult sendResult) {
                        log.info("MqProducerHelper.SendMessageAsync.Success.Topic={},MsgId={},OffsetMsgId={}", topic, sendResult.getMsgId(), sendResult.getOffsetMsgId());
                    }
                    @Override
                    public void onException(Throwable e) {
                        log.error("MqProducerHelper.SendMessageAsync.Error.Topic={},MsgKey={}", topic, keyTemp,e);
                    }
                });
                // Returns the message key, not a broker message id, because the id is only known
                // in the callback. A failure reported there is logged but never reaches the
                // caller.
                return msg.getKeys();
            } else {
                SendResult sendResult = producerBean.send(msg);
                // A null result counts as a failure; the body is logged with dates as yyyy-MM-dd
                // HH:mm:ss and null fields kept.
                if (sendResult == null) {
                    JSONObject sendBodyJsonValue = (JSONObject) JSON.toJSON(body);
                    log.error("MqProducerHelper.SendMessage.Error.Tag={}, Topic={}, Body={}", tag, topic, JSON.toJSONStringWithDateFormat(sendBodyJsonValue, "yyyy-MM-dd HH:mm:ss", SerializerFeature.WriteMapNullValue));
                    throw new SendMqException("发送消息异常，返回为空，请检查！");
                }

                log.info("MqProducerHelper.SendMessage.Success.Tag={},Topic={},Result.MsgId={},OffsetMsgId={}", tag, topic, sendResult.getMsgId(), sendResult.getOffsetMsgId());
                return sendResult.getMsgId();
            }
        } catch (Exception e) {
            // Every failure in the try block, including a missing producer or a null result,
            // leaves here as SendMqException carrying the message key for tracing.
            log.error("MqProducerHelper.SendMessageError. Tag={}; MessageKey={}", tag, msgKey, e);
            throw new SendMqException("消息发送失败，请稍后重试！MessageKey=" + msgKey, e);
        }
    }

    /**
     * 发送延时消息
     * @param object
     * @param topic
     * @param tag
     * @param delayTime
     * @return
     * @throws SendMqException
     */
    public String sendDelayMessage(JSONObject object, String topic, String tag, Long delayTime) throws SendMqException {
        // Resolves to the "default" config, a fresh UUID key and a synchronous send.
        return sendDelayMessage("default", object, topic, tag, delayTime);
    }

    /**
     * 发送延时消息
     * @param configName
     * @param object
     * @param topic
     * @param tag
     * @param delayTime
     * @return
     * @throws SendMqException
     */
    public String sendDelayMessage(String configName, JSONObject object, String topic, String tag, Long delayTime) throws SendMqException {
        return sendDelayMessage(configName, object, topic, tag, UUID.randomUUID().toString(), delayTime, false);
    }

    /**
     * 发送延时消息
     * @param object
     * @param topic
     * @param tag
     * @param msgKey
     * @param delayTime
     * @return
     * @throws SendMqException
     */
    public String sendDelayMessage(JSONObject object, String topic, String tag, String msgKey, Long delayTime) throws SendMqException {
        return sendDelayMessage("default", object, topic, tag, msgKey, delayTime, false);
    }

    /**
     * 发送延时消息
     * @param configName
     * @param object
     * @param topic
     * @param tag
     * @param msgKey
     * @param delayTime
     * @return
     * @throws SendMqException
     */
    public String sendDelayMessage(String configName, JSONObject object, String topic, String tag, String msgKey, Long delayTime) throws SendMqException {
        return sendDelayMessage(configName, object, topic, tag, msgKey, delayTime, false);
    }

    /**
     * 发送延时消息
     * @param object
     * @param topic
     * @param tag
     * @param delayTime
     * @return
     * @throws SendMqException
     */
    public String sendDelayMessageAsync(JSONObject object, String topic, String tag, Long delayTime) throws SendMqException {
        return sendDelayMessageAsync("default", object, topic, tag, delayTime);
    }

    /**
     * 发送延时消息
     * @param configName
     * @param object
     * @param topic
     * @param tag
     * @param delayTime
     * @return
     * @throws SendMqException
     */
    public String sendDelayMessageAsync(String configName, JSONObject object, String topic, String tag, Long delayTime) throws SendMqException {
        return sendDelayMessage(configName, object, topic, tag, UUID.randomUUID().toString(), delayTime, true);
    }

    /**
     * 发送延时消息
     * @param object
     * @param topic
     * @param tag
     * @param msgKey
     * @param delayTime
     * @return
     * @throws SendMqException
     */
    public String sendDelayMessageAsync(JSONObject object, String topic, String tag, String msgKey, Long delayTime) throws SendMqException {
        return sendDelayMessage("default", object, topic, tag, msgKey, delayTime, true);
    }

    /**
     * 发送延时消息
     * @param configName
     * @param object
     * @param topic
     * @param tag
     * @param msgKey
     * @param delayTime
     * @return
     * @throws SendMqException
     */
    public String sendDelayMessageAsync(String configName, JSONObject object, String topic, String tag, String msgKey, Long delayTime) throws SendMqException {
        return sendDelayMessage(configName, object, topic, tag, msgKey, delayTime, true);
    }

    /**
     * 发送延时消息
     * @param configName 指定配置名称
     * @param object 消息内容
     * @param topic 发送的topic
     * @param tag 发送的topic下的tag
     * @param msgKey 指定消息key
     * @param delayTime 延时时间 单位ms
     * @return
     * @throws SendMqException
     */
    public String sendDelayMessage(String configName, JSONObject object, String topic, String tag, String msgKey, Long delayTime, Boolean isAsync) throws SendMqException {
        // 如果msgKey为空，则重置为UUID
        if (StringUtils.isEmpty(msgKey)) {
            msgKey = UUID.randomUUID().toString();
        }
        if (log.isDebugEnabled()) {
            log.debug("MqProducerHelper.DelayMessage.ConfigName={}, Body={}, Topic={}, Tag={}, MsgKey={}", configName, object, topic, tag, msgKey);
        }
        try {
            final DefaultMQProducer producerBean = producerInitial.getMqProducer(configName);
            if (producerBean == null) {
                log.error("ProducerBean.Not.Exist.ConfigName={}", configName);
                // As in sendMessage, a missing producer is reported to the caller as an exception.
                throw new SendMqException("ProducerBean.Not.Exist.ConfigName=" + configName);
            }

            // delayTime is in milliseconds and becomes an absolute deliver-at time when the
            // message is built: a current time of 1000000 plus a delayTime of 5000 gives 1005000.
            // A null delayTime fails on unboxing and is rethrown as SendMqException.
            Message msg = new Message(topic, tag, MsgConvertUtil.objectSerialize(object));
            // 设置消息的key
            msg.setKeys(msgKey);

            // 配置延时消息
            msg.putUserProperty("__STARTDELIVERTIME", String.valueOf(System.currentTimeMillis() + delayTime));
            if (isAsync) {
                // As in sendMessage, this is an effectively final copy of msgKey for the callback.
                String keyTemp = msgKey;
                producerBean.send(msg, new SendCallback() {
                    @Override
                    public void onSuccess(final SendResult sendResult) {
                        log.info("MqProducerHelper.sendDelayMessage.Success.Topic={},MsgId={},OffsetMsgId={}", topic, sendResult.getMsgId(), sendResult.getOffsetMsgId());
                    }

                    @Override
                    public void onException(Throwable e) {
                        log.error("MqProducerHelper.sendDelayMessage.Error.Topic={},MsgKey={}", topic, keyTemp,e);
                    }
                });
                // Returns the key; the outcome of the async send is only logged.
                return msg.getKeys();
            } else {
                // 发送消息
                SendResult sendResult = producerBean.send(msg);
                if (sendResult == null) {
                    JSONObject sendBodyJsonValue = (JSONObject) JSON.toJSON(object);
                    log.error("MqProducerHelper.SendDelayMessage.Error.Tag={}, Topic={}, Body={}", tag, topic, JSON.toJSONStringWithDateFormat(sendBodyJsonValue, "yyyy-MM-dd HH:mm:ss", SerializerFeature.WriteMapNullValue));
                    throw new SendMqException("发送消息异常，返回为空，请检查！");
                }

                log.info("MqProducerHelper.SendDelayMessage.Success.Tag={},Topic={},Result.MsgId={},OffsetMsgId={}", tag, topic, sendResult.getMsgId(), sendResult.getOffsetMsgId());
                return sendResult.getMsgId();
            }
        } catch (Exception e) {
            log.error("MqProducerHelper.SendMessageError. Tag={}; MessageKey={}", tag, msgKey, e);
            throw new SendMqException("消息发送失败，请稍后重试！MessageKey=" + msgKey, e);
        }
    }
}
