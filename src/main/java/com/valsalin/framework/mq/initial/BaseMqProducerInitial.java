/*
 * Starts one message producer for each enabled named child config and keeps them by config name in
 * startedProducerBeanList. initialMessageProducer checks the type-level switch, fills blank
 * credentials and server address from the shared MqConfig bean, and calls the subclass's
 * createMqProducer. A failure for one config is logged, and the loop moves on to the next.
 * Subclasses supply the config source, the producer type label and the lookup through
 * getMqProducer.
 */
package com.valsalin.framework.mq.initial;

import com.valsalin.framework.mq.config.MqConfig;
import com.valsalin.framework.mq.config.producer.ChildMqProducerConfig;
import com.valsalin.framework.mq.config.producer.MqProducerConfig;
import com.valsalin.framework.util.ApplicationContextHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.exception.MQClientException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.lang.NonNull;

/**
 * MQ 生产者启动管理器 基类
 */

public abstract class BaseMqProducerInitial<T> implements ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(BaseMqProducerInitial.class);

    /**
     * Spring容器环境变量
     */
    protected ApplicationContext applicationContext;

    /**
     * 已启动生产者集合
     */
    protected Map<String, T> startedProducerBeanList;

    /**
     * 初始大小
     */
    private static final int INITIAL_PRODUCER_BEAN_LIST_SIZE = 16;
    /**
     * 默认配置名
     */
    public static final String DEFAULT_PRODUCER_CONFIG_NAME = "default";

    /**
     * 创建 MQ Producer Bean
     *
     * @param accessKey
     * @param secretKey
     * @param serverAddress
     * @param mqInstanceId
     * @param sendMessageTimeout
     * @param configName
     * @return
     * @throws MQClientException
     */
    protected abstract T createMqProducer(String accessKey, String secretKey, String serverAddress,
                                          String mqInstanceId, int sendMessageTimeout, String configName) throws MQClientException;

    /**
     * 获取生产者
     *
     * @param configName
     * @return
     */
    public abstract T getMqProducer(String configName);

    /**
     * 获取当前生产者配置
     *
     * @return
     */
    public abstract MqProducerConfig getCurrentMqProducerConfig();

    /**
     * 获取当前生产者类型
     *
     * @return
     */
    protected abstract String getMqProducerType();

    /**
     * 启动生产者
     */
    public void initialMessageProducer() {

        // When the producer type is disabled or has no config map, the method returns before the
        // map is created, so startedProducerBeanList keeps its earlier value, which is null on a
        // first call.
        if (!this.getCurrentMqProducerConfig().isEnabled()) {
            log.warn(this.getClass().getName() + " Do Not Start. StartProperty=" + this.getMqProducerType());
            return;
        }

        if (this.getCurrentMqProducerConfig().getConfigList() == null) {
            return;
        }

        // A new map is created on every run, so calling this again drops the references to
        // producers started earlier.
        startedProducerBeanList = new HashMap<>(INITIAL_PRODUCER_BEAN_LIST_SIZE);

        for (String configName : this.getCurrentMqProducerConfig().getConfigList().keySet()) {

            ChildMqProducerConfig producerConfig = this.getCurrentMqProducerConfig().getConfigList()
                    .get(configName);

            //未启动
            if (!producerConfig.isEnabled()) {
                continue;
            }
            String accessKey = producerConfig.getAccessKey();
            String secretKey = producerConfig.getSecretKey();
            String serverAddress = producerConfig.getServerAddress();

            // Each of the three values falls back to the shared MqConfig bean on its own when
            // blank in the child config.
            if (StringUtils.isEmpty(accessKey)) {
                accessKey = ApplicationContextHelper.getBean(MqConfig.class).getAccessKey();
            }
            if (StringUtils.isEmpty(secretKey)) {
                secretKey = ApplicationContextHelper.getBean(MqConfig.class).getSecretKey();
            }
            if (StringUtils.isEmpty(serverAddress)) {
                serverAddress = ApplicationContextHelper.getBean(MqConfig.class).getServerAddress();
            }

            try {

                // The config name is passed to the subclass together with the connection values
                // and the per-config send timeout.
                T producerBean = createMqProducer(accessKey, secretKey, serverAddress,
                        producerConfig.getMqInstanceId(), producerConfig.getSendMessageTimeout(), configName);

                // An existing entry under the same name is never overwritten; the first bean
                // stored for a name is kept.
                if (!startedProducerBeanList.containsKey(configName)) {
                    startedProducerBeanList.put(configName, producerBean);
                    if (log.isDebugEnabled()) {
                        log.debug("MQ Producer Start! Config={}", producerConfig);
                    }
                }
            } catch (Exception ex) {
                // A failed config gets no map entry, so a later lookup by that name finds nothing;
                // the other configs still start.
                log.error("initialMessageProducer Error ConfigName={}", configName);
                log.error("initialMessageProducer Error", ex);
            }

        }
    }

    @Override
    public void setApplicationContext(@NonNull ApplicationContext applicationContext)
            throws BeansException {
        // Exposed as protected so subclasses can use the context when building or looking up
        // producers.
        this.applicationContext = applicationContext;
    }
}
