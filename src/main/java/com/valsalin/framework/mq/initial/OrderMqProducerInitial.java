/*
 * Builds and starts the RocketMQ producers of the "OrderMq" type and finds them by configuration
 * name. createMqProducer takes one config's connection values, builds the producer with or without
 * ACL signing, sets name server, send timeout and namespace, then starts it. getMqProducer reads
 * the inherited startedProducerBeanList, keyed by config name.
 */
package com.valsalin.framework.mq.initial;

import com.valsalin.framework.mq.config.producer.MqProducerConfig;
import com.valsalin.framework.mq.config.producer.OrderMqProducerConfig;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.acl.common.AclClientRPCHook;
import org.apache.rocketmq.acl.common.SessionCredentials;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description: 有序mq生产者
 */
@Component
public class OrderMqProducerInitial extends BaseMqProducerInitial<DefaultMQProducer> {
    private static final Logger log = LoggerFactory.getLogger(OrderMqProducerInitial.class);
    private final OrderMqProducerConfig orderMqProducerConfig;

    @Autowired
    public OrderMqProducerInitial(OrderMqProducerConfig orderMqProducerConfig) {
        this.orderMqProducerConfig = orderMqProducerConfig;
    }

    @Override
    protected DefaultMQProducer createMqProducer(String accessKey, String secretKey, String nameServerAddress, String mqInstanceId, int sendMsgTimeout, String mqProducerConfigName) throws MQClientException {
        DefaultMQProducer producerBean = null;
        if(StringUtils.isEmpty(accessKey) && StringUtils.isEmpty(secretKey)){
            // The group name is fixed to "DEFAULT_PRODUCER1", the same group the normal producers
            // use.
            producerBean = new DefaultMQProducer("DEFAULT_PRODUCER1");
        }else {
            AclClientRPCHook aclClientRPCHook = new AclClientRPCHook(new SessionCredentials(accessKey, secretKey));
            // Either key being non-empty selects ACL signing, with message tracing on and the
            // default trace topic (null).
            producerBean = new DefaultMQProducer("DEFAULT_PRODUCER1", aclClientRPCHook, true, null);
        }
        producerBean.setNamesrvAddr(nameServerAddress);
        producerBean.setSendMsgTimeout(sendMsgTimeout);
        if(StringUtils.isNotEmpty(mqInstanceId)) {
            producerBean.setNamespaceV2(mqInstanceId);
        }
        // Start comes last, so the timeout and namespace set above are in force.
        producerBean.start();
        return producerBean;
    }

    @Override
    public DefaultMQProducer getMqProducer(String configName){
        // A missing name returns null. Unlike the normal producer lookup there is no empty-map
        // check, so startedProducerBeanList must already exist when this is called.
        if(startedProducerBeanList.containsKey(configName)){
            return startedProducerBeanList.get(configName);
        }
        return null;
    }

    @Override
    public MqProducerConfig getCurrentMqProducerConfig() {
        return orderMqProducerConfig;
    }

    @Override
    protected String getMqProducerType() {
        return "OrderMq";
    }

}
