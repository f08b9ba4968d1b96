/*
 * Converts the two ONS query result shapes, a message found by key and a message found by message
 * id, into the same MqMessageInfo. Each public convertMqMessage copies id, born timestamp, born
 * host and topic directly. It then pulls KEYS, __SHARDINGKEY, CONSUME_START_TIME, TAGS and
 * RECONSUME_TIME out of the message's property list through the matching private
 * parseMqMessageProperty overload. Absent properties come back as empty strings, so the string
 * fields receive "" while the two numeric fields are parsed only when a value is present. The two
 * pairs of methods do the same steps and differ only in the SDK types they accept.
 */
package com.valsalin.framework.mq.response;

import com.aliyun.ons20190214.models.OnsMessageGetByKeyResponseBody;
import com.aliyun.ons20190214.models.OnsMessageGetByMsgIdResponseBody;

import java.util.Date;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * MQ消息自定义转换器
 *
 */
@Data
public class MqMessageInfoConverter {

    /**
     * Returns the value of the first property whose name equals propertyName ignoring case, so
     * "keys" would match a property named KEYS; an empty property collection yields "", and so
     * does a list with no matching name.
     */
    private static String parseMqMessageProperty(OnsMessageGetByKeyResponseBody.OnsMessageGetByKeyResponseBodyDataOnsRestMessageDoPropertyList propertyList, String propertyName) {
        if (CollectionUtils.isEmpty(propertyList.getMessageProperty())) {
            return "";
        }
        OnsMessageGetByKeyResponseBody.OnsMessageGetByKeyResponseBodyDataOnsRestMessageDoPropertyListMessageProperty findProperty = propertyList.getMessageProperty()
                .stream()
                .filter(x -> StringUtils.equalsIgnoreCase(x.getName(), propertyName))
                .findFirst()
                .orElse(null);
        if (findProperty != null) {
            return findProperty.getValue();
        }
        return "";
    }


    /**
     * Same lookup as the by-key overload, for the property list type of a by-message-id result.
     */
    private static String parseMqMessageProperty(OnsMessageGetByMsgIdResponseBody.OnsMessageGetByMsgIdResponseBodyDataPropertyList propertyList, String propertyName) {
        if (CollectionUtils.isEmpty(propertyList.getMessageProperty())) {
            return "";
        }
        OnsMessageGetByMsgIdResponseBody.OnsMessageGetByMsgIdResponseBodyDataPropertyListMessageProperty findProperty = propertyList.getMessageProperty()
                .stream()
                .filter(x -> StringUtils.equalsIgnoreCase(x.getName(), propertyName))
                .findFirst()
                .orElse(null);
        if (findProperty != null) {
            return findProperty.getValue();
        }
        return "";
    }

    /**
     * Builds an MqMessageInfo from one message of a by-key query; the property list is scanned
     * once for each of the five properties read.
     */
    public static MqMessageInfo convertMqMessage(OnsMessageGetByKeyResponseBody.OnsMessageGetByKeyResponseBodyDataOnsRestMessageDo messageDo) {
        MqMessageInfo mqMessage = new MqMessageInfo();
        //消息Id
        mqMessage.setMessageId(messageDo.getMsgId());
        //消息key
        String messageKey = MqMessageInfoConverter.parseMqMessageProperty(messageDo.getPropertyList(), "KEYS");
        mqMessage.setMessageKey(messageKey);

        //消息生产时间
        mqMessage.setBornDateTime(new Date(messageDo.getBornTimestamp()));
        //消息生产host信息
        mqMessage.setBornHostInfo(messageDo.getBornHost());
        //消息Topic
        mqMessage.setTopic(messageDo.getTopic());

        //消息SharingKey
        String shardingKey = MqMessageInfoConverter.parseMqMessageProperty(messageDo.getPropertyList(), "__SHARDINGKEY");
        mqMessage.setShardingKey(shardingKey);

        //消息消费开始时间
        String consumeStartTime = MqMessageInfoConverter.parseMqMessageProperty(messageDo.getPropertyList(), "CONSUME_START_TIME");
        // CONSUME_START_TIME is numeric epoch milliseconds; when absent, consumeStartTime is left
        // unset rather than parsed.
        if (StringUtils.isNotEmpty(consumeStartTime)) {
            // Long.parseLong throws NumberFormatException if the property holds non-digits; a
            // value of "1000" becomes one second after the epoch.
            mqMessage.setConsumeStartTime(new Date(Long.parseLong(consumeStartTime)));
        }

        //消息TAG
        String messageTag = MqMessageInfoConverter.parseMqMessageProperty(messageDo.getPropertyList(), "TAGS");
        mqMessage.setMessageTag(messageTag);

        //消息重试次数
        String consumeTimes = MqMessageInfoConverter.parseMqMessageProperty(messageDo.getPropertyList(), "RECONSUME_TIME");
        // The retry count is set only when RECONSUME_TIME is present, otherwise the field keeps
        // whatever MqMessageInfo starts with; "2" becomes 2, and a non-numeric value makes
        // Integer.parseInt throw.
        if (StringUtils.isNotEmpty(consumeTimes)) {
            mqMessage.setReconsumeTimes(Integer.parseInt(consumeTimes));
        }

        return mqMessage;
    }


    /**
     * Mirror of the by-key conversion for a by-message-id result, copying the same fields in the
     * same order so both paths fill MqMessageInfo alike.
     */
    public static MqMessageInfo convertMqMessage(OnsMessageGetByMsgIdResponseBody.OnsMessageGetByMsgIdResponseBodyData responseBodyData) {
        MqMessageInfo mqMessage = new MqMessageInfo();
        //消息Id
        mqMessage.setMessageId(responseBodyData.getMsgId());
        //消息key
        String messageKey = MqMessageInfoConverter.parseMqMessageProperty(responseBodyData.getPropertyList(), "KEYS");
        mqMessage.setMessageKey(messageKey);

        //消息生产时间
        mqMessage.setBornDateTime(new Date(responseBodyData.getBornTimestamp()));
        //消息生产host信息
        mqMessage.setBornHostInfo(responseBodyData.getBornHost());
        //消息Topic
        mqMessage.setTopic(responseBodyData.getTopic());

        //消息SharingKey
        String shardingKey = MqMessageInfoConverter.parseMqMessageProperty(responseBodyData.getPropertyList(), "__SHARDINGKEY");
        mqMessage.setShardingKey(shardingKey);

        //消息消费开始时间
        String consumeStartTime = MqMessageInfoConverter.parseMqMessageProperty(responseBodyData.getPropertyList(), "CONSUME_START_TIME");
        // As in the by-key path, an absent CONSUME_START_TIME leaves the field unset instead of
        // reaching Long.parseLong, which would throw on "".
        if (StringUtils.isNotEmpty(consumeStartTime)) {
            mqMessage.setConsumeStartTime(new Date(Long.parseLong(consumeStartTime)));
        }

        //消息TAG
        String messageTag = MqMessageInfoConverter.parseMqMessageProperty(responseBodyData.getPropertyList(), "TAGS");
        mqMessage.setMessageTag(messageTag);

        //消息重试次数
        String consumeTimes = MqMessageInfoConverter.parseMqMessageProperty(responseBodyData.getPropertyList(), "RECONSUME_TIME");
        if (StringUtils.isNotEmpty(consumeTimes)) {
            mqMessage.setReconsumeTimes(Integer.parseInt(consumeTimes));
        }

        return mqMessage;
    }
}
