/*
 * Registers Redis beans straight into the application's DefaultListableBeanFactory as soon as
 * Spring hands this component its context. It first registers one Jedis connection factory for the
 * master. It then registers two RedisTemplate definitions on that factory, one string-serialized
 * and one with JDK-serialized values. When slaver properties are enabled, the same three
 * definitions are made for each key in the slaver names list. Slaver connections take host, port,
 * password and database from per-key maps but reuse the master's pool and timeout settings, read
 * through the shared multiRedisConfiguration field.
 */
package com.valsalin.framework.redis.register;

import com.valsalin.framework.redis.config.MultiRedisConfiguration;
import com.valsalin.framework.redis.exception.RedisConfigException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.ConstructorArgumentValues;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisClientConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.stereotype.Component;

import redis.clients.jedis.JedisPoolConfig;

/**
 * @description: 自定义注册redis多个数据源处理逻辑
 */
@Component
public class MultiRedisRegister implements ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(MultiRedisRegister.class);

    /**
     * Set in setApplicationContext just before registration starts, and cast to
     * ConfigurableApplicationContext by both register methods.
     */
    private ApplicationContext applicationContext;

    /**
     * Filled in registerRedisBeanObject before either register method runs;
     * createJedisClientConfiguration reads the master settings from it even when building slaver
     * connections.
     */
    private MultiRedisConfiguration multiRedisConfiguration;

    /**
     * 主redis连接对象BeanName
     */
    private static final String MASTER_REDIS_CONNECTION_BEAN_NAME = "redisConnectionFactory";
    /**
     * 从redis连接对象BeanName前缀
     */
    private static final String SLAVER_REDIS_CONNECTION_BEAN_NAME_PREFIX = "connectionSlaverFactory_";

    /**
     * @description: 动态注册多个从数据源
     */
    private void registerSlaverRedis() {
        // Slaver registration is silently skipped when the configuration, the slaver properties or
        // their enabled flag is missing.
        if (multiRedisConfiguration != null) {
            if (multiRedisConfiguration.getSlaverRedisProperties() != null && multiRedisConfiguration.getSlaverRedisProperties().isEnabled()) {
                log.info("Start.Load.SlaverRedisRegister.Connection......");
                //获取bean注册器
                final ConfigurableApplicationContext context = (ConfigurableApplicationContext) applicationContext;
                final DefaultListableBeanFactory registry = (DefaultListableBeanFactory) context.getBeanFactory();
                String configNames = multiRedisConfiguration.getSlaverRedisProperties().getNames();
                // isEmpty is true for both null and "", so no names means no slaver beans and no
                // finish log line.
                if (StringUtils.isEmpty(configNames)) {
                    return;
                }
                // StringUtils.split drops empty tokens and stripAll trims whitespace. For example,
                // "a,,b" gives the keys a and b, and "a, b" also gives the keys a and b.
                String[] keys = StringUtils.stripAll(StringUtils.split(configNames, ","));
                // Each key yields three bean names; for key "a" they are
                // connectionSlaverFactory_a, strRedisSlaverTemplate_a and
                // springObjRedisSlaverTemplate_a.
                for (String slaverKeyName : keys) {
                    //拼接连接beanname
                    String connectionFactoryName = SLAVER_REDIS_CONNECTION_BEAN_NAME_PREFIX + slaverKeyName;
                    //获数据源连接对象
                    final String host = multiRedisConfiguration.getSlaverRedisProperties().getHost().get(slaverKeyName);
                    // Port and database are unboxed from the map values, so a key missing from
                    // either map throws NullPointerException and stops the loop; a missing host or
                    // password is simply passed on as null.
                    final int port = multiRedisConfiguration.getSlaverRedisProperties().getPort().get(slaverKeyName);
                    final String password = multiRedisConfiguration.getSlaverRedisProperties().getPassword().get(slaverKeyName);
                    final int database = multiRedisConfiguration.getSlaverRedisProperties().getDatabase().get(slaverKeyName);
                    //单机模式配置
                    RedisStandaloneConfiguration redisStandaloneConfiguration = createRedisStandaloneConfiguration(host, port, password, database);
                    //注册数据源
                    GenericBeanDefinition redisConnectionFactory = registerRedisConnectionFactory(registry, connectionFactoryName, redisStandaloneConfiguration,
                            createJedisClientConfiguration());

                    //注册RedisTemplate
                    String slaverStringRedisTemplateName = "strRedisSlaverTemplate_" + slaverKeyName;
                    // Both templates are given the factory's GenericBeanDefinition object itself,
                    // not a reference to its bean name.
                    registerStringRedisTemplate(registry, redisConnectionFactory, slaverStringRedisTemplateName);
                    String slaverSpringSerializeRedisTemplateName = "springObjRedisSlaverTemplate_" + slaverKeyName;
                    registerSpringSerializeRedisTemplate(registry, redisConnectionFactory, slaverSpringSerializeRedisTemplateName);
                    // Only the string template's bean name is logged, though two templates were
                    // registered.
                    log.info("Register.RedisTemplateBean.Success.SlaverName={},BeanName={},Host={},Database={}", slaverKeyName,
                            slaverStringRedisTemplateName, host, database);
                }
                log.info("Finish.Load.SlaverRedisRegister.Connection......");
            }
        }
    }

    /**
     * 生成单机模式配置操作对象
     */
    private RedisStandaloneConfiguration createRedisStandaloneConfiguration(String host, int port, String password, int database) {
        RedisStandaloneConfiguration redisStandaloneConfiguration = new RedisStandaloneConfiguration();
        redisStandaloneConfiguration.setHostName(host);
        redisStandaloneConfiguration.setPort(port);
        // RedisPassword.of yields an empty password for null or blank text, so a slaver without a
        // password entry connects without authentication.
        redisStandaloneConfiguration.setPassword(RedisPassword.of(password));
        redisStandaloneConfiguration.setDatabase(database);
        return redisStandaloneConfiguration;
    }

    /**
     * 生成客户端JEDIS配置
     */
    private JedisClientConfiguration createJedisClientConfiguration() {
        // The master's jedis pool settings size the pool of every connection, master and slavers
        // alike; a null pool aborts registration with RedisConfigException.
        RedisProperties.Pool pool = multiRedisConfiguration.getMasterRedisProperties().getJedis().getPool();
        if (pool == null) {
            throw new RedisConfigException("Please.Check.The.Spring.Redis Config!");
        }
        JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
        // Spring's maxActive maps onto the commons-pool maxTotal limit.
        jedisPoolConfig.setMaxTotal(pool.getMaxActive());
        jedisPoolConfig.setMaxIdle(pool.getMaxIdle());
        jedisPoolConfig.setMinIdle(pool.getMinIdle());
        // Without a configured maxWait the JedisPoolConfig default wait is kept.
        if (pool.getMaxWait() != null) {
            jedisPoolConfig.setMaxWaitMillis(pool.getMaxWait().toMillis());
        }

        JedisClientConfiguration.JedisClientConfigurationBuilder builder = JedisClientConfiguration.builder();
        // One timeout value serves as both read and connect timeout; when it is null the builder's
        // defaults stay in place.
        if (multiRedisConfiguration.getMasterRedisProperties().getTimeout() != null) {
            builder.readTimeout(multiRedisConfiguration.getMasterRedisProperties().getTimeout()).connectTimeout(multiRedisConfiguration.getMasterRedisProperties().getTimeout());
        }
        // usePooling must be called before poolConfig, because the pool settings belong to the
        // pooling branch of the builder.
        return builder.usePooling().poolConfig(jedisPoolConfig).build();
    }

    /**
     * 注册连接会话工厂
     */
    private GenericBeanDefinition registerRedisConnectionFactory(DefaultListableBeanFactory registry, String connectionFactoryName,
                                                                 RedisStandaloneConfiguration redisStandaloneConfiguration, JedisClientConfiguration jedisClientConfiguration) {
        GenericBeanDefinition redisConnectionFactory = new GenericBeanDefinition();
        redisConnectionFactory.setBeanClass(JedisConnectionFactory.class);
        // Synthetic marks the definition as made by the framework rather than by application code.
        redisConnectionFactory.setSynthetic(true);
        ConstructorArgumentValues params = new ConstructorArgumentValues();
        // Indexes 0 and 1 select the JedisConnectionFactory constructor that takes a standalone
        // configuration and a client configuration.
        params.addIndexedArgumentValue(0, redisStandaloneConfiguration);
        params.addIndexedArgumentValue(1, jedisClientConfiguration);
        redisConnectionFactory.setConstructorArgumentValues(params);
        // Removing any existing definition first lets the master name redisConnectionFactory
        // replace one already registered under it. Template registrations skip this step, so a
        // duplicate template name depends on the factory's override setting.
        if (registry.containsBeanDefinition(connectionFactoryName)) {
            registry.removeBeanDefinition(connectionFactoryName);
        }
        registry.registerBeanDefinition(connectionFactoryName, redisConnectionFactory);
        return redisConnectionFactory;
    }


    /**
     * 注册StringRedisTemplate
     */
    private void registerStringRedisTemplate(DefaultListableBeanFactory registry, GenericBeanDefinition redisConnectionFactory, String redisTemplateBeanName) {
        GenericBeanDefinition strRedisTemplate = new GenericBeanDefinition();
        strRedisTemplate.setBeanClass(RedisTemplate.class);
        strRedisTemplate.setSynthetic(true);

        // getPropertyValues returns the definition's own live collection, so each addition below
        // changes the definition directly.
        MutablePropertyValues templatePropertyValues = strRedisTemplate.getPropertyValues();
        templatePropertyValues.addPropertyValue("keySerializer", new StringRedisSerializer());
        templatePropertyValues.addPropertyValue("valueSerializer", new StringRedisSerializer());
        templatePropertyValues.addPropertyValue("hashKeySerializer", new StringRedisSerializer());
        templatePropertyValues.addPropertyValue("hashValueSerializer", new StringRedisSerializer());
        // All four serializers are plain strings, so this template stores and reads only String
        // keys, values, hash keys and hash values.
        templatePropertyValues.addPropertyValue("connectionFactory", redisConnectionFactory);
        registry.registerBeanDefinition(redisTemplateBeanName, strRedisTemplate);
    }

    /**
     * 注册SpringSerializeRedisTemplate
     */
    private void registerSpringSerializeRedisTemplate(DefaultListableBeanFactory registry, GenericBeanDefinition redisConnectionFactory, String redisTemplateBeanName) {
        GenericBeanDefinition springSerializeRedisTemplate = new GenericBeanDefinition();
        springSerializeRedisTemplate.setBeanClass(RedisTemplate.class);
        springSerializeRedisTemplate.setSynthetic(true);

        MutablePropertyValues templatePropertyValues = springSerializeRedisTemplate.getPropertyValues();
        templatePropertyValues.addPropertyValue("keySerializer", new StringRedisSerializer());
        // Values and hash values go through Java serialization, so objects stored with this
        // template must implement Serializable; keys stay plain strings.
        templatePropertyValues.addPropertyValue("valueSerializer", new JdkSerializationRedisSerializer());
        templatePropertyValues.addPropertyValue("hashKeySerializer", new StringRedisSerializer());
        templatePropertyValues.addPropertyValue("hashValueSerializer", new JdkSerializationRedisSerializer());
        templatePropertyValues.addPropertyValue("connectionFactory", redisConnectionFactory);
        registry.registerBeanDefinition(redisTemplateBeanName, springSerializeRedisTemplate);
    }

    /**
     * 注册主库
     */
    private void registerMasterRedis() {
        // The casts throw ClassCastException unless the context is configurable and its bean
        // factory is a DefaultListableBeanFactory.
        final ConfigurableApplicationContext context = (ConfigurableApplicationContext) applicationContext;
        final DefaultListableBeanFactory registry = (DefaultListableBeanFactory) context.getBeanFactory();

        RedisStandaloneConfiguration redisStandaloneConfiguration = createRedisStandaloneConfiguration(multiRedisConfiguration.getMasterRedisProperties().getHost(),
                multiRedisConfiguration.getMasterRedisProperties().getPort(), multiRedisConfiguration.getMasterRedisProperties().getPassword(),
                multiRedisConfiguration.getMasterRedisProperties().getDatabase());
        JedisClientConfiguration jedisClientConfiguration = createJedisClientConfiguration();

        // The master factory uses the fixed name redisConnectionFactory, while slaver factories
        // get a prefix plus their key.
        GenericBeanDefinition redisConnectionFactory = registerRedisConnectionFactory(registry, MASTER_REDIS_CONNECTION_BEAN_NAME,
                redisStandaloneConfiguration, jedisClientConfiguration);

        //注册RedisTemplate
        registerStringRedisTemplate(registry, redisConnectionFactory, "strRedisTemplate");
        // These fixed master template names cannot collide with slaver names, which contain
        // "Slaver" and end with the key.
        registerSpringSerializeRedisTemplate(registry, redisConnectionFactory, "springObjRedisTemplate");
        log.info("Register.Master.RedisTemplate.Success");
    }

    /**
     * 动态注册redis连接
     */
    public void registerRedisBeanObject() {
        // Fetching the configuration bean creates it if needed; the master is then registered
        // before the slavers, and both rely on this field.
        this.multiRedisConfiguration = applicationContext.getBean(MultiRedisConfiguration.class);
        //注册主数据源
        registerMasterRedis();
        //注册从数据源
        registerSlaverRedis();
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
        // Bean registration runs inside this callback, during this component's own initialization.
        registerRedisBeanObject();
    }
}
