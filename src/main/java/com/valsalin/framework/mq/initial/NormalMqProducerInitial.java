/*
 * Builds and starts the RocketMQ producers of the "NormalMq" type and looks them up by
 * configuration name. createMqProducer receives one config's connection values, builds the
 * producer with or without ACL signing, sets name server, namespace and send timeout, then starts
 * it. getMqProducer reads the inherited startedProducerBeanList, which this code uses as a map
 * from config name to started producer.
 */
package com.valsalin.framework.mq.initial;

import com.valsalin.framework.mq.config.producer.MqProducerConfig;
import com.valsalin.framework.mq.config.producer.NormalMqProducerConfig;

import org.apache.commons.collections4.MapUtils;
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
 * @Description: 普通mq生产者
 */
@Component
public class NormalMqProducerInitial extends BaseMqProducerInitial<DefaultMQProducer> {
    private static final Logger log = LoggerFactory.getLogger(NormalMqProducerInitial.class);
    private final NormalMqProducerConfig mqProducerConfig;

    @Autowired
    public NormalMqProducerInitial(NormalMqProducerConfig mqProducerConfig) {
        this.mqProducerConfig = mqProducerConfig;
    }

    @Override
    protected DefaultMQProducer createMqProducer(String accessKey, String secretKey, String nameServerAddress, String mqInstanceId, int sendMsgTimeout, String mqProducerConfigName) throws MQClientException {
        DefaultMQProducer producerBean = null;
        if(StringUtils.isEmpty(accessKey) && StringUtils.isEmpty(secretKey)){
            // Every producer built here shares the fixed group "DEFAULT_PRODUCER1", whichever
            // config name it belongs to.
            producerBean = new DefaultMQProducer("DEFAULT_PRODUCER1");
        }else {
            AclClientRPCHook aclClientRPCHook = new AclClientRPCHook(new SessionCredentials(accessKey, secretKey));
            // This branch is chosen when either key is non-empty: requests are signed with the
            // keys, message tracing is on and the default trace topic (null) is used.
            producerBean = new DefaultMQProducer("DEFAULT_PRODUCER1", aclClientRPCHook, true, null);
        }
        producerBean.setNamesrvAddr(nameServerAddress);
        if(StringUtils.isNotEmpty(mqInstanceId)) {
            producerBean.setNamespaceV2(mqInstanceId);
        }
        producerBean.setSendMsgTimeout(sendMsgTimeout);
        // The settings above take effect only because they are applied before start.
        producerBean.start();
        return producerBean;
    }

    @Override
    public DefaultMQProducer getMqProducer(String configName){
        if(log.isDebugEnabled()){
            log.debug("StartedProducerBeanList={}", startedProducerBeanList);
        }
        // MapUtils.isEmpty is also true for a null map, so callers get null, not an exception,
        // before any producer is registered.
        if(MapUtils.isEmpty(startedProducerBeanList)){
            return null;
        }
        // An unknown config name also yields null, which callers must check for.
        if(startedProducerBeanList.containsKey(configName)){
            return startedProducerBeanList.get(configName);
        }
        return null;
    }

    @Override
    public MqProducerConfig getCurrentMqProducerConfig() {
        return mqProducerConfig;
    }

    @Override
    protected String getMqProducerType() {
        return "NormalMq";
    }

}
