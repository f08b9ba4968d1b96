/*
 * Maps one dead-letter message from an Alibaba Cloud ONS dead-letter page query into a
 * DeadMqMessage. The public converter copies the message's direct fields (id, born time, born
 * host, topic) and pulls the rest out of its property list by name through parseMqMessageProperty,
 * which turns any absent property into an empty string.
 */
package com.valsalin.framework.mq.response;

import com.aliyun.ons20190214.models.OnsDLQMessagePageQueryByGroupIdResponseBody;

import java.util.Date;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class DeadMqMessageConverter {

    /**
     * Matches the property name case-insensitively and returns the first match; an empty property
     * list or no match yields "" rather than null.
     */
    private static String parseMqMessageProperty(
        OnsDLQMessagePageQueryByGroupIdResponseBody.OnsDLQMessagePageQueryByGroupIdResponseBodyMsgFoundDoMsgFoundListOnsRestMessageDoPropertyList propertyList,
        String propertyName) {
        if (CollectionUtils.isEmpty(propertyList.getMessageProperty())) {
            return "";
        }

        var findProperty = propertyList.getMessageProperty().stream()
            .filter(x -> StringUtils.equalsIgnoreCase(x.getName(), propertyName))
            .findFirst().orElse(null);

        if (findProperty != null) {
            return findProperty.getValue();
        }

        return "";
    }

    public static DeadMqMessage convertDeadMqMessage(
        OnsDLQMessagePageQueryByGroupIdResponseBody.OnsDLQMessagePageQueryByGroupIdResponseBodyMsgFoundDoMsgFoundListOnsRestMessageDo messageDo) {

        var mqMessage = new DeadMqMessage();
        // The dead-letter entry's own msgId is stored as the redelivery id; the inherited
        // messageId is not set here.
        var messageId = parseMqMessageProperty(messageDo.getPropertyList(), "ORIGIN_MESSAGE_ID");
        mqMessage.setOriginalMessageId(messageId);
        mqMessage.setResendMessageId(messageDo.getMsgId());

        var messageKey = parseMqMessageProperty(messageDo.getPropertyList(), "KEYS");
        mqMessage.setMessageKey(messageKey);

        // The born timestamp is read as epoch milliseconds, which is what Date(long) expects.
        mqMessage.setBornDateTime(new Date(messageDo.getBornTimestamp()));
        mqMessage.setBornHostInfo(messageDo.getBornHost());
        mqMessage.setTopic(messageDo.getTopic());
        var shardingKey = parseMqMessageProperty(messageDo.getPropertyList(), "__SHARDINGKEY");
        mqMessage.setShardingKey(shardingKey);

        var messageTag = parseMqMessageProperty(messageDo.getPropertyList(), "TAGS");
        mqMessage.setMessageTag(messageTag);

        // The reconsume count stays 0 when the property is absent; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        var consumeTimes = parseMqMessageProperty(messageDo.getPropertyList(), "RECONSUME_TIME");
        if (StringUtils.isNotEmpty(consumeTimes)) {
            mqMessage.setReconsumeTimes(Integer.parseInt(consumeTimes));
        }
        return mqMessage;
    }
}
