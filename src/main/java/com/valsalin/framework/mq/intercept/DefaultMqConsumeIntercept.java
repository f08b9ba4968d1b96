/*
 * Wraps a consumer listener as a CGLIB method interceptor, so that only calls named consumeMessage
 * run through the filter factory's de-duplication and lifecycle hooks, while other methods pass
 * straight to the superclass. For a single message, it takes a Redis lock keyed on the message,
 * asks the factory whether the message may be consumed, calls the real listener, and then reports
 * success or failure. For a batch, it screens each message first and retries the whole batch if
 * any message is still being consumed. Otherwise it drops messages already consumed, calls the
 * listener with the rest, and reports each one afterward, honouring a partial ack index.
 * Subclasses override isOrderMqTopic to switch the batch path to orderly statuses.
 */
package com.valsalin.framework.mq.intercept;

import com.valsalin.framework.mq.MqProcessResult;
import com.valsalin.framework.mq.filter.MqConsumeFilterFactory;
import com.valsalin.framework.mq.filter.impl.MqFilterRedisKeyBuilder;
import com.valsalin.framework.mq.util.MsgConvertUtil;
import com.valsalin.framework.redis.lock.RedisReentrantLock;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.MethodProxy;

/**
 * 默认mq拦截器
 *
 */
@Slf4j
public class DefaultMqConsumeIntercept implements MethodInterceptor {

    /**
     * 需要拦截的方法
     */
    private static final String MQ_CONSUME_METHOD_NAME = "consumeMessage";

    /**
     * Must be injected before any consumeMessage call, since both the single and the batch paths
     * call it.
     */
    @Autowired
    private MqConsumeFilterFactory consumeFilterFactory;

    /**
     * 构建分布式锁Key
     */
    private String buildConsumeLockKey(MessageExt message) {
        // The key combines message id, keys and topic, so the lock is held per message rather than
        // per topic.
        return MqFilterRedisKeyBuilder.buildMqFilterRedisKey(message.getMsgId(), message.getKeys(), message.getTopic());
    }


    /**
     * 开始批量执行消息拦截
     */
    private Object startBatchMessageIntercept(Object target, Object[] objects, MethodProxy methodProxy) throws Throwable {
        // In batch mode the first argument is the listener's message list; the second is the
        // consume context, read later for the ack index.
        List msgList = (List) objects[0];
        boolean hasReconsumeLaterMsg = false;
        StringBuilder sbMsgInfo = new StringBuilder();
        // The size before filtering; it is compared with the success count to detect an
        // all-consumed batch, and with the filtered size to decide whether to log the change.
        int beforeOperateMsgSize = msgList.size();

        List<String> successMsgIdList = new ArrayList<>();

        if (log.isDebugEnabled()) {
            log.debug("startBatchMessageIntercept.MessageSize={}", beforeOperateMsgSize);
        }

        Object msgObj;
        MessageExt message;
        Object beforeConsumeIntercept;

        // Walking backward only affects the order of the log string. A message that passes the
        // check has already run beforeMqConsume, even if another message later makes the whole
        // batch retry.
        for (int index = beforeOperateMsgSize - 1; index >= 0; index--) {
            msgObj = msgList.get(index);
            message = (MessageExt) msgObj;

            beforeConsumeIntercept = startBeforeConsumeIntercept(message);
            //如果消息已被消费
            if (beforeConsumeIntercept == ConsumeConcurrentlyStatus.CONSUME_SUCCESS) {
                // Ids are later matched with contains, so two messages sharing an id are both
                // treated as consumed.
                successMsgIdList.add(message.getMsgId());
            } else if (beforeConsumeIntercept == ConsumeConcurrentlyStatus.RECONSUME_LATER) {
                // One in-flight message is enough to retry the whole batch without calling the
                // listener.
                hasReconsumeLaterMsg = true;
            }

            sbMsgInfo.append("MsgId=").append(message.getMsgId()).append(";");
            sbMsgInfo.append("MsgKey=").append(message.getKeys());
            sbMsgInfo.append("$$$");
        }

        if (hasReconsumeLaterMsg) {
            if (log.isDebugEnabled()) {
                log.debug("startBatchMessageIntercept.ReconsumeLater.Message={}", sbMsgInfo.toString());
            }
            // Example: in a batch of three where one message is in flight, the listener is not
            // invoked and all three are redelivered, including any already consumed.
            return isOrderMqTopic() ? ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT : ConsumeConcurrentlyStatus.RECONSUME_LATER;
        }

        // Every message is already consumed, so the batch is acknowledged without calling the
        // listener; an empty list also lands here, since 0 equals 0.
        if (beforeOperateMsgSize == successMsgIdList.size()) {
            if (log.isDebugEnabled()) {
                log.debug("startBatchMessageIntercept.CommitMessage.Empty");
            }
            return isOrderMqTopic() ? ConsumeOrderlyStatus.SUCCESS : ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        }

        // Already consumed messages are left out of the list the listener gets; the client hands
        // in an unmodifiable list, so a new one replaces it.
        List<Object> consumeMsgList = new ArrayList<>();
        for (Object msgItem : msgList) {
            if (!successMsgIdList.contains(((MessageExt) msgItem).getMsgId())) {
                consumeMsgList.add(msgItem);
            }
        }
        // The client's list is kept so that a partial ack index can be translated back to its
        // positions.
        final List originalMsgList = msgList;
        msgList = consumeMsgList;
        // Replacing the argument array entry is what makes invokeSuper hand the filtered list to
        // the listener.
        objects[0] = consumeMsgList;

        // The sizes differ only when some messages were dropped as already consumed.
        if (beforeOperateMsgSize != msgList.size()) {
            if (log.isDebugEnabled()) {
                StringBuilder sbAfterOperate = new StringBuilder();
                for (Object msgItem : msgList) {
                    message = (MessageExt) msgItem;
                    sbAfterOperate.append("MsgId=").append(message.getMsgId()).append(";");
                    sbAfterOperate.append("MsgKey=").append(message.getKeys());
                    sbAfterOperate.append("$$$");
                }
                log.debug("startBatchMessageIntercept.OperateMessage.Changed.Before={}", sbMsgInfo);
                log.debug("startBatchMessageIntercept.OperateMessage.Changed.After={}", sbAfterOperate);
            }
        }

        Object result;
        try {
            result = methodProxy.invokeSuper(target, objects);
        } catch (Exception ex) {
            log.error("startBatchMessageIntercept.Consume.Error", ex);
            result = isOrderMqTopic() ? ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT : ConsumeConcurrentlyStatus.RECONSUME_LATER;
        }

        // A listener that acks only a prefix (CONSUME_SUCCESS with an ackIndex) gets the rest sent
        // again, so only that prefix is marked consumed; the index is mapped back to the client's list.
        int ackIndex = msgList.size() - 1;
        // Example: client list [A,B,C,D] with B already consumed gives [A,C,D]. A listener
        // ackIndex of 1 points at C and is rewritten to 2, so the client acks A, B and C and
        // redelivers D. A negative index becomes -1, so none are acked.
        if (result == ConsumeConcurrentlyStatus.CONSUME_SUCCESS && objects[1] instanceof ConsumeConcurrentlyContext
                && ((ConsumeConcurrentlyContext) objects[1]).getAckIndex() < ackIndex) {
            ackIndex = ((ConsumeConcurrentlyContext) objects[1]).getAckIndex();
            ((ConsumeConcurrentlyContext) objects[1]).setAckIndex(ackIndex < 0 ? -1 : originalMsgList.indexOf(msgList.get(ackIndex)));
        }

        //开始执行后置事件
        for (int i = 0; i < msgList.size(); i++) {
            message = (MessageExt) msgList.get(i);
            if (successMsgIdList.contains(message.getMsgId())) {
                continue;
            }
            // Messages past the ack index are reported as failed with RECONSUME_LATER, matching
            // their redelivery; the rest share the listener's status.
            startAfterConsumeIntercept(message, i <= ackIndex ? result : ConsumeConcurrentlyStatus.RECONSUME_LATER);
        }

        // The listener's status, or the retry status after an exception, goes back to the client
        // unchanged.
        return result;
    }

    /**
     * 开始执行前置事件
     */
    private Object startBeforeConsumeIntercept(MessageExt message) {
        String messageTopic = message.getTopic();
        String messageKey = message.getKeys();
        String messageTag = message.getTags();
        String messageId = message.getMsgId();
        String messageBody = "";

        try {
            // If deserialization throws, the body stays empty, and the filters still run with that
            // empty body.
            messageBody = MsgConvertUtil.objectDeserialize(message.getBody()).toString();
        } catch (Exception e) {
        }


        if (log.isDebugEnabled()) {
            log.debug("DefaultMqConsumeIntercept.ReceiveMessage.Topic={};Key={};Tag={};MsgId={}", messageTopic, messageKey, messageTag, messageId);
        }

        //是否能够消费 1 已消费，0 在消费中
        int canConsume = consumeFilterFactory.checkMqCanConsume(message, messageBody);
        // Any value other than 1 or 0 lets the message proceed to beforeMqConsume and a null
        // return.
        if (canConsume == 1) {
            log.warn("DefaultMqMessageConsumerListener.Consume. Already Consumed.Topic={};Key={};Tag={};MsgId={}", messageTopic, messageKey, messageTag, messageId);
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        }

        //如果正在消费中
        if (canConsume == 0) {
            log.warn("DefaultMqMessageConsumerListener.Consume. In Consuming.Topic={};Key={};Tag={};MsgId={}", messageTopic, messageKey, messageTag, messageId);
            return ConsumeConcurrentlyStatus.RECONSUME_LATER;
        }

        // A null return tells the caller to go on and invoke the listener; beforeMqConsume runs
        // only on this path.
        consumeFilterFactory.beforeMqConsume(message, messageBody);
        return null;
    }

    /**
     * 开始执行后置事件
     */
    private void startAfterConsumeIntercept(MessageExt message, Object result) {
        String messageBody = "";
        try {
            // The body is deserialized again rather than passed on from the pre-consume step, with
            // the same empty-string fallback.
            messageBody = MsgConvertUtil.objectDeserialize(message.getBody()).toString();
        } catch (Exception e) {
        }

        //如果消费失败
        if (result != ConsumeConcurrentlyStatus.CONSUME_SUCCESS && result != ConsumeOrderlyStatus.SUCCESS) {
            // Both concurrent and orderly success values count as success; anything else,
            // including null or a suspend status, is a failure whose text records the status.
            MqProcessResult mqProcessResult = new MqProcessResult(false, "Action=" + result);
            consumeFilterFactory.failedMqConsume(message, messageBody, mqProcessResult);
        } else {
            MqProcessResult mqProcessResult = new MqProcessResult(true, "");
            consumeFilterFactory.afterMqConsume(message, messageBody, mqProcessResult);
        }
    }

    /**
     * 开始单条执行消息拦截
     */
    private Object startSingleMessageConsume(Object target, Object[] objects, MethodProxy methodProxy) throws Throwable {
        // In single mode the first argument is the message itself.
        MessageExt message = (MessageExt) objects[0];
        Object result = null;

        try {
            String lockRedisKey = buildConsumeLockKey(message);
            // A new lock object is created per call, but its key ties it to this message, so
            // parallel deliveries of the same message contend for the same key.
            RedisReentrantLock redisLock = new RedisReentrantLock(lockRedisKey);
            try {
                // The wait is LOCK_MQ_CONSUME_TIMEOUT, which is 0 milliseconds; failing to get the
                // lock returns RECONSUME_LATER.
                if (redisLock.tryLock(LOCK_MQ_CONSUME_TIMEOUT, TimeUnit.MILLISECONDS)) {
                    Object beforeConsumeInterceptResult = startBeforeConsumeIntercept(message);
                    // A non-null status from the pre-check short-circuits: the listener and the
                    // after-hook are both skipped.
                    if (beforeConsumeInterceptResult != null) {
                        return beforeConsumeInterceptResult;
                    }

                    result = methodProxy.invokeSuper(target, objects);

                    // The after-hook runs only when the listener returns normally; if the listener
                    // throws, the outer catch reports the failure instead.
                    startAfterConsumeIntercept(message, result);

                    return result;
                } else {
                    return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                }

            } finally {
                // Runs on every exit from the block, including the early returns and exceptions.
                redisLock.unlock();
            }
        } catch (Exception ex) {
            // The exception is reported with an empty body and its message and is then swallowed;
            // result stays null unless the listener had already returned.
            MqProcessResult mqProcessResult = new MqProcessResult(false, ex.getMessage());
            consumeFilterFactory.failedMqConsume(message, "", mqProcessResult);
            log.error("DefaultMqConsumeIntercept Intercept Error", ex);
        }

        return result;
    }

    /**
     * Passed to tryLock in milliseconds.
     */
    private static final int LOCK_MQ_CONSUME_TIMEOUT = 0;

    @Override
    public Object intercept(Object target, Method method, Object[] objects, MethodProxy methodProxy) throws Throwable {
        // Stays null when consumeMessage's first argument is neither a Message nor a List, or when
        // an Exception escapes.
        Object result = null;

        if (log.isDebugEnabled()) {
            log.debug("DefaultMqConsumeIntercept Start Intercept Name=" + method.getName());
        }

        try {
            // Only the method name is checked, so any overload named consumeMessage is
            // intercepted.
            if (StringUtils.equals(MQ_CONSUME_METHOD_NAME, method.getName())) {
                if (ArrayUtils.isEmpty(objects)) {
                    log.error("DefaultMqConsumeIntercept Consume Method Objects Is Null");
                    return null;
                }

                //单条消息拦截
                if (objects[0] instanceof Message) {
                    // Message is the base type, so a MessageExt argument matches here and is then
                    // cast to MessageExt.
                    result = startSingleMessageConsume(target, objects, methodProxy);
                }
                //批量消息拦截
                else if (objects[0] instanceof List) {
                    result = startBatchMessageIntercept(target, objects, methodProxy);
                }

            } else {
                // Methods other than consumeMessage go straight to the superclass.
                result = methodProxy.invokeSuper(target, objects);
            }

        } catch (Exception ex) {
            // Exceptions are logged and swallowed, so the caller gets null; Errors that are not
            // Exceptions still propagate.
            log.error("DefaultMqConsumeIntercept Error", ex);
        }

        return result;
    }

    /**
     * 是否顺序消息
     */
    public boolean isOrderMqTopic() {
        // Concurrent mode by default; the batch path reads this for its retry, all-consumed and
        // failure statuses.
        return false;
    }
}
