/*
 * Builds and starts message consumers from configuration, one consumer per enabled named child
 * config that has a group id. initMessageConsumer walks the child configs, builds a
 * Subscription-to-listener map with initSubscription, and fills MqConsumerProperties with
 * credentials and tuning values. It then passes both to the subclass's createConsumerBean.
 * Listeners are created by reflection and autowired through the ApplicationContext, which Spring
 * must inject before initialMessageConsumer runs. When an interceptor is configured, or the filter
 * is enabled, each listener is a CGLIB subclass whose calls go through that interceptor.
 * Subclasses decide ordering, the config source and how the consumer is actually built.
 */
package com.valsalin.framework.mq.initial;

import com.valsalin.framework.mq.config.MqConfig;
import com.valsalin.framework.mq.config.consumer.ChildMqConsumerConfig;
import com.valsalin.framework.mq.config.consumer.MqConsumerConfig;
import com.valsalin.framework.mq.config.consumer.MqConsumerListenerConfig;
import com.valsalin.framework.mq.intercept.DefaultMqConsumeIntercept;
import com.valsalin.framework.mq.intercept.DefaultOrderMqConsumeIntercept;
import com.valsalin.framework.mq.listener.DefaultMqConsumerListener;
import com.valsalin.framework.mq.listener.DefaultOrderMqConsumerListener;
import com.valsalin.framework.util.ApplicationContextHelper;
import com.valsalin.framework.util.PropertiesHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.exception.MQClientException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.cglib.proxy.Callback;
import org.springframework.cglib.proxy.Enhancer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.lang.NonNull;

/**
 * @Title: BaseMqConsumerInitial.java
 * @Description: 消费者启动器 基类
 */
public abstract class BaseMqConsumerInitial<TConsumer, TListener> implements ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(BaseMqConsumerInitial.class);

    /**
     * Set by Spring through setApplicationContext and used in initSubscription to autowire
     * interceptors and listeners.
     */
    private ApplicationContext applicationContext;

    protected PropertiesHelper propConf;

    /**
     * 配置参数信息
     */
    private List<MqConsumerConfig> consumerConfigList;

    private static final int INITIAL_SUBSCRIPTION_MAP_SIZE = 16;

    /**
     * 默认MQ监听器类名称
     */
    private static final String DEFAULT_MQ_CONSUME_LISTENER_CLASS_NAME = DefaultMqConsumerListener.class.getName();
    /**
     * 默认MQ消费线程数
     */
    private static final int DEFAULT_MQ_CONSUME_THREAD_NUM = 50;
    /**
     * 默认MQ消费超时时间(Min)
     */
    private static final int DEFAULT_MQ_CONSUME_TIMEOUT = 5;
    /**
     * 默认MQ最大缓存消息数
     */
    private static final int DEFAULT_MQ_MAX_CACHED_MESSAGE_AMOUNT = 1000;
    /**
     * 默认MQ最大缓存大小(MiB)
     */
    private static final int DEFAULT_MQ_MAX_CACHED_MESSAGE_SIZE_IN_MIB = 512;
    /**
     * 默认MQ服务地址
     */
    private static final String DEFAULT_MQ_CONSUME_SERVER_ADDRESS = "http://onsaddr.mq-internet-access.mq-internet.aliyuncs.com:80";

    /**
     * 默认顺序消费间隔时间(毫秒)
     */
    private static final int DEFAULT_ORDER_MQ_CONSUME_SUSPEND_TIME_MILLS = 1000;

    /**
     * 默认顺序消费最大重试次数
     */
    private static final int DEFAULT_ORDER_MQ_MAX_RE_CONSUME_TIMES = 10;

    private static final int DEFAULT_BATCH_CONSUME_MESSAGE_COUNT = 10;

    /**
     * 创建 MQ Consumer Bean
     *
     * @param consumerProperties
     * @param subscriptionMap
     * @return
     * @throws MQClientException
     */
    protected abstract TConsumer createConsumerBean(MqConsumerProperties consumerProperties,
            Map<Subscription, TListener> subscriptionMap) throws MQClientException;

    /**
     * 是否为顺序消息
     *
     * @return true:顺序 false:普通
     */
    protected abstract boolean isOrderMqConsume();

    /**
     * 获取当前消费者配置
     *
     * @return
     */
    protected abstract MqConsumerConfig getCurrentMqConsumerConfig();

    /**
     * 获取当前消费者类型
     *
     * @return
     */
    protected abstract String getCurrentMqConsumerType();

    /**
     * 启动消费者
     *
     * @throws Exception
     */
    public void initialMessageConsumer() throws Exception {

        // The whole consumer type can be switched off; then no child config is read.
        boolean isStartConsumer = this.getCurrentMqConsumerConfig().isEnabled();
        if (!isStartConsumer) {
            log.info("MqConsumer.Enabled=False; MqConsumerType={}", getCurrentMqConsumerType());
            return;
        }

        // Each key of the config map is a config name that yields at most one consumer; skipped
        // names are only logged.
        for (String configName : this.getCurrentMqConsumerConfig().getConfigList().keySet()) {
            //配置
            ChildMqConsumerConfig consumerConfig = this.getCurrentMqConsumerConfig().getConfigList()
                    .get(configName);

            // A child config without a group id is skipped before its enabled flag is even
            // checked.
            if (StringUtils.isEmpty(consumerConfig.getGroupId())) {
                log.warn("MqConsumer.GroupId.Is Null. ConfigName={}", configName);
                continue;
            }

            if (!consumerConfig.isEnabled()) {
                log.warn("MQConsumer.Enabled=False; ConsumerConfigName={}", configName);
                continue;
            }

            //订阅
            Map<Subscription, TListener> subscriptionMap = this.initSubscription(consumerConfig);
            // If every listener of this config failed to load, or none is configured, no consumer
            // is created.
            if (MapUtils.isEmpty(subscriptionMap)) {
                continue;
            }

            //配置
            MqConsumerProperties consumerProperties = new MqConsumerProperties();

            String accessKey = consumerConfig.getAccessKey();
            String secretKey = consumerConfig.getSecretKey();
            String serverAddress = consumerConfig.getServerAddress();

            // Blank child credentials or a blank server address fall back, one by one, to the
            // shared MqConfig bean, so a child may override only the address and keep the shared
            // keys.
            if (StringUtils.isEmpty(accessKey)) {
                accessKey = ApplicationContextHelper.getBean(MqConfig.class).getAccessKey();
            }
            if (StringUtils.isEmpty(secretKey)) {
                secretKey = ApplicationContextHelper.getBean(MqConfig.class).getSecretKey();
            }
            if (StringUtils.isEmpty(serverAddress)) {
                serverAddress = ApplicationContextHelper.getBean(MqConfig.class).getServerAddress();
            }

            consumerProperties.setGroupId(consumerConfig.getGroupId());
            consumerProperties.setAccessKey(accessKey);
            consumerProperties.setSecretKey(secretKey);
            consumerProperties.setConsumeThreadNums(consumerConfig.getConsumeThreadNum());
            consumerProperties.setConsumeTimeout(consumerConfig.getConsumeTimeout());
            consumerProperties.setNameServerAddress(serverAddress);
            consumerProperties.setMqInstanceId(consumerConfig.getMqInstanceId());
            consumerProperties.setMaxCachedMessageAmount(consumerConfig.getMaxCachedMessageAmount());
            consumerProperties.setMaxCachedMessageSizeInMiB(consumerConfig.getMaxCachedMessageSizeInMib());

            // The message model is set only for broadcast; otherwise it stays unset and the
            // subclass keeps the client's default model.
            if (consumerConfig.isBroadcastMq()) {
                consumerProperties.setMessageModel("BROADCASTING");
            }

            // The same configured count fills both batch properties; they are set only when batch
            // consumption is enabled for this child.
            if (consumerConfig.isBatchMqConsume()) {
                consumerProperties.setMaxBatchMessageCount(consumerConfig.getMaxBatchMessageCount());
                consumerProperties.setConsumeMessageBatchMaxSize(consumerConfig.getMaxBatchMessageCount());
            }

            // Suspend time and maximum reconsume times apply only to ordered consumers, as decided
            // by the subclass.
            if (this.isOrderMqConsume()) {
                consumerProperties.setSuspendTimeMillis(consumerConfig.getSuspendTimeMills());
                consumerProperties.setMaxReconsumeTimes(consumerConfig.getMaxReconsumeTimes());
            }

            // The returned consumer is not kept here; holding and starting it is left to
            // createConsumerBean.
            createConsumerBean(consumerProperties, subscriptionMap);

            if (log.isDebugEnabled()) {
                log.debug("MQ Consumer Start! ConsumeConfig={}", consumerConfig);
            }

        }
    }

    /**
     * 初始化订阅
     *
     * @param consumerConfig
     * @return
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    private Map<Subscription, TListener> initSubscription(ChildMqConsumerConfig consumerConfig)
            throws IllegalAccessException, InstantiationException {
        // Keys are Subscription objects holding topic and tag expression, and each value is the
        // listener instance for that pair.
        Map<Subscription, TListener> subscriptionMap =
                new HashMap<>(INITIAL_SUBSCRIPTION_MAP_SIZE);

        for (MqConsumerListenerConfig consumerListener : consumerConfig.getListenerConfigList()) {

            try {
                String topic = consumerListener.getTopic();
                String expr = consumerListener.getTagExpression();
                String msgListenerClassName = consumerListener.getListenerClassName();

                // Without a configured class name, the default listener is the ordered or the
                // concurrent one, depending on isOrderMqConsume.
                if (StringUtils.isEmpty(msgListenerClassName) && !this.isOrderMqConsume()) {
                    msgListenerClassName = DEFAULT_MQ_CONSUME_LISTENER_CLASS_NAME;
                } else if (StringUtils.isEmpty(msgListenerClassName) && this.isOrderMqConsume()) {
                    msgListenerClassName = DefaultOrderMqConsumerListener.class.getName();
                }

                // An unknown class name throws here; the outer catch logs it and skips only this
                // listener.
                Class<?> messageListenerClazz = Class.forName(msgListenerClassName);

                String mqInterceptClass = consumerConfig.getInterceptClassName();

                // A default interceptor is chosen only when none is named and the MQ filter is
                // enabled; an explicitly named interceptor is used even with the filter off.
                if (StringUtils.isEmpty(mqInterceptClass) && consumerConfig.isMqFilterEnabled()) {

                    //MQ框架默认拦截器
                    if (this.isOrderMqConsume()) {
                        mqInterceptClass = DefaultOrderMqConsumeIntercept.class.getName();
                    } else {
                        mqInterceptClass = DefaultMqConsumeIntercept.class.getName();
                    }
                }

                if (StringUtils.isNotEmpty(mqInterceptClass)) {
                    try {
                        Class<?> logInterceptClazz = Class.forName(mqInterceptClass);

                        // CGLIB builds a runtime subclass of the listener class, so the listener
                        // class must not be final and needs an accessible no-argument constructor.
                        Enhancer subscription = new Enhancer();
                        subscription.setSuperclass(messageListenerClazz);

                        // The interceptor class must implement CGLIB Callback and have a
                        // no-argument constructor; otherwise the cast or instantiation fails and
                        // this listener is skipped.
                        Callback subscriptionCallback = (Callback) logInterceptClazz.newInstance();

                        // The interceptor is autowired before it is attached, so its injected
                        // fields are ready when the proxy first calls it.
                        applicationContext.getAutowireCapableBeanFactory()
                                .autowireBean(subscriptionCallback);
                        subscription.setCallback(subscriptionCallback);

                        Object listenerObj = subscription.create();
                        TListener mqMsgListener = (TListener) listenerObj;
                        // The proxy is autowired as well, so fields on the listener's superclass
                        // get their beans even though Spring did not create the object.
                        applicationContext.getAutowireCapableBeanFactory().autowireBean(mqMsgListener);

                        Subscription mqSubscription = new Subscription();
                        mqSubscription.setTopic(topic);
                        mqSubscription.setExpression(expr);

                        subscriptionMap.put(mqSubscription, mqMsgListener);

                        // Skips the plain, unproxied path below; on an error the listener is
                        // logged and dropped rather than created without its interceptor.
                        continue;
                    } catch (Exception ex) {
                        log.error("BaseMqConsumerInitial.InitialSubscription Error", ex);
                        continue;
                    }
                }

                // With no interceptor, the listener is created directly through its no-argument
                // constructor and then autowired.
                TListener msgListenerInstance = (TListener) messageListenerClazz.newInstance();

                applicationContext.getAutowireCapableBeanFactory().autowireBean(msgListenerInstance);

                Subscription mqSubscription = new Subscription();
                mqSubscription.setTopic(topic);
                mqSubscription.setExpression(expr);

                subscriptionMap.put(mqSubscription, msgListenerInstance);
            } catch (Exception ex) {
                log.error("BaseMqConsumerInitial.InitialSubscription Error", ex);
            }

        }

        // The map may be empty but is never null; the caller skips empty maps.
        return subscriptionMap;
    }

    @Override
    public void setApplicationContext(@NonNull ApplicationContext applicationContext)
            throws BeansException {
        this.applicationContext = applicationContext;
    }
}
