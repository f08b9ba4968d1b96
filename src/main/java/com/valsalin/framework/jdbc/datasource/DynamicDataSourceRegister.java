/*
 * Builds the master pool from spring.datasource and any slaver pools named under the slaver
 * prefix, then registers a routing DynamicDataSource bean named dataSource that wraps them all.
 * Spring calls setEnvironment before postProcessBeanDefinitionRegistry, so both pools are filled
 * before registration. Registration also records every routing key in DataSourceContextHolder's
 * shared name list, which DynamicDataSourceAspect checks before switching. A failed master or
 * slaver setup throws DataSourceConfigException during startup.
 */
package com.valsalin.framework.jdbc.datasource;

import com.valsalin.framework.jdbc.config.JdbcConfigNames;
import com.valsalin.framework.jdbc.config.SlaverDatabaseProperties;
import com.valsalin.framework.jdbc.exception.DataSourceConfigException;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * description: 将额外的 多数据源注册 Bean，
 *              目前 com.zaxxer.hikari.HikariDataSource  &  com.alibaba.druid.pool.DruidDataSource 类型数据库连接池
 */
@Component
public class DynamicDataSourceRegister implements BeanDefinitionRegistryPostProcessor, EnvironmentAware {
    private static final Logger log = LoggerFactory.getLogger(DynamicDataSourceRegister.class);
    /**
     * Pool class used when a config gives no type.
     */
    private static final String HIKARI_DATASOURCE_TYPE_CONFIG = "com.zaxxer.hikari.HikariDataSource";
    private static final String DRUID_DATASOURCE_TYPE_CONFIG = "com.alibaba.druid.pool.DruidDataSource";
    private static final String DATA_SOURCE_BEAN_NAME = "dataSource";
    private static final String SPLIT_DATASOURCE_CONFIG_KEY = ",";

    /**
     * 默认数据源
     */
    private DataSource defaultDataSource;

    /**
     * 其他 从数据库 集合
     */
    private final Map<String, DataSource> slaverDataSources = new HashMap<>(8);

    /**
     * description: BeanDefinitionRegistry 在容器接口注册Bean以后，调用DynamicDataSource Bean类定义动态数据源
     *
     * @param beanDefinitionRegistry BeanDefinitionRegistry
     */
    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry beanDefinitionRegistry)
            throws BeansException {
        //默认数据源
        Map<String, Object> targetDataSources = new HashMap<String, Object>(8);
        //将主数据源添加到更多数据源中
        targetDataSources.put(DATA_SOURCE_BEAN_NAME, defaultDataSource);
        // The master key goes in first, so the list reads e.g. [dataSource, a, b]; the slaver keys
        // follow the map's iteration order.
        DataSourceContextHolder.getDataSourceNameList().add(DATA_SOURCE_BEAN_NAME);
        //从数据源
        targetDataSources.putAll(slaverDataSources);
        // A slaver named dataSource would replace the master entry in targetDataSources and appear
        // twice in the name list.
        DataSourceContextHolder.getDataSourceNameList().addAll(slaverDataSources.keySet());
        //创建DynamicDataSource定义
        GenericBeanDefinition beanDefinition = new GenericBeanDefinition();
        // DynamicDataSource picks a pool per connection by the current thread's key; the two
        // property values below fill AbstractRoutingDataSource's fallback and lookup map.
        beanDefinition.setBeanClass(DynamicDataSource.class);
        beanDefinition.setSynthetic(true);
        MutablePropertyValues mpv = beanDefinition.getPropertyValues();
        // A null thread key routes here, so code outside any annotated call uses the master.
        mpv.addPropertyValue("defaultTargetDataSource", defaultDataSource);
        mpv.addPropertyValue("targetDataSources", targetDataSources);
        //注册BeanDefinition Bean
        beanDefinitionRegistry.registerBeanDefinition(DATA_SOURCE_BEAN_NAME, beanDefinition);
        log.info("DynamicDataSourceRegister.Register.DataSource.Success.DataSourceNameList={}",
                DataSourceContextHolder.getDataSourceNameList());
    }

    /**
     * 生成数据源
     *
     * @param dsMap Map<String, String>
     * @return DataSource
     */
    private DataSource buildDataSource(Map<String, String> dsMap) {
        try {
            String type = dsMap.get("type");
            // StringUtils.isEmpty covers both a missing and an empty type, so either one falls
            // back to HikariCP.
            if (StringUtils.isEmpty(type)) {
                type = HIKARI_DATASOURCE_TYPE_CONFIG; // 默认使用HikariCp
            }
            // The class must be on the classpath; otherwise the ClassNotFoundException is rethrown
            // below as IllegalStateException.
            Class<? extends DataSource> dataSourceType = (Class<? extends DataSource>) Class.forName(type);
            String driverClassName = dsMap.get("driverClassName");
            String url = dsMap.get("url");
            String username = dsMap.get("username");
            String password = dsMap.get("password");
            // Only these entries are read, so the map keys must be exactly type, driverClassName,
            // url, username and password. The caller binds pool-specific settings onto the built
            // instance afterwards.
            DataSourceBuilder<?> factory = DataSourceBuilder.create().driverClassName(driverClassName).url(url)
                    .username(username).password(password).type(dataSourceType);
            return factory.build();
        } catch (ClassNotFoundException e) {
            log.error("DynamicDataSourceRegister.BuildDataSource.Error", e);
            // The class cannot be loaded; callers turn this into a config error and abort startup.
            throw new IllegalStateException("DynamicDataSourceRegister.BuildDataSource.Error", e);
        }
    }

    /**
     * description: 将spring.datasource(主数据源)和从数据库配置信息(置于xinqiyi.database.slaver.datasource下)加载
     *
     * @param env Environment
     */
    @Override
    public void setEnvironment(Environment env) {
        // Master first, then slavers; a failure in either one propagates out of this callback and
        // stops context startup.
        initDefaultDataSource(env);
        initSlaverDataSources(env);
    }

    /**
     * 加载主数据源配置
     *
     * @param env Environment
     */
    private void initDefaultDataSource(Environment env) {
        // 读取主数据源
        Binder binder = Binder.get(env);
        // Binding into a Map collects the properties under spring.datasource. orElseThrow fires
        // when nothing is bound under that prefix, outside the try below.
        Bindable<Map<String, String>> bindable = Bindable.ofInstance(new HashMap<>(16));
        Map<String, String> dataSourceProperties = binder.bind("spring.datasource", bindable).orElseThrow(()
                -> new DataSourceConfigException("Master.DataSource.Config.NotExist.Please.Check[spring.datasource]"));
        // Build or bind failures are rethrown as DataSourceConfigException carrying only a fixed
        // message.
        try {
            defaultDataSource = buildDataSource(dataSourceProperties);
            bindDataSourceInfo(dataSourceProperties, defaultDataSource, env);
            log.info("DynamicDataSourceRegister.Init.Master.Database.Success......");
        } catch (Exception e) {
            throw new DataSourceConfigException("Master.DataSource.Config.Error.Please.Check[spring.datasource]");
        }
    }

    /**
     * Binds pool settings onto the built instance by matching the configured type string: a Druid
     * type reads spring.datasource.druid and a Hikari type reads spring.datasource.hikari. When
     * type is missing, StringUtils.contains returns false, so a pool that buildDataSource
     * defaulted to HikariCP gets no hikari settings. Slaver pools read these same master prefixes.
     */
    private void bindDataSourceInfo(Map<String, String> properties, DataSource dataSource, Environment env) {
        String dataSourceType = properties.get("type");
        if (StringUtils.contains(dataSourceType, DRUID_DATASOURCE_TYPE_CONFIG)) {
            Binder.get(env).bind("spring.datasource.druid", Bindable.ofInstance(dataSource));
        } else if (StringUtils.contains(dataSourceType, HIKARI_DATASOURCE_TYPE_CONFIG)) {
            Binder.get(env).bind("spring.datasource.hikari", Bindable.ofInstance(dataSource));
        }
    }

    /**
     * Binds the slaver prefix, falling back to a newly constructed SlaverDatabaseProperties when
     * nothing is bound. Slavers are built only when enabled and names is non-empty. Each name is
     * the key into the type, url, driverClassName, username and password maps; for example, names
     * "a" reads each map's entry for a.
     */
    private void initSlaverDataSources(Environment env) {
        // 读取从数据库
        Binder binder = Binder.get(env);
        SlaverDatabaseProperties slaverDatabaseProperties =
                binder.bind(JdbcConfigNames.DATABASE_SLAVER_DATASOURCE_PREFIX, SlaverDatabaseProperties.class).orElse(new SlaverDatabaseProperties());
        if (slaverDatabaseProperties.isEnabled()){
            String dataSourceConfigNames = slaverDatabaseProperties.getNames();
            if (StringUtils.isNotEmpty(dataSourceConfigNames)) {
                // Names are comma separated: "a,b" gives two slavers. Empty tokens are dropped and
                // spaces trimmed, so "a,,b" and "a, b" also give two.
                String[] configArray = StringUtils.stripAll(StringUtils.split(dataSourceConfigNames, SPLIT_DATASOURCE_CONFIG_KEY));
                for (String dataSourceName : configArray) {
                    try {
                        Map<String, String> dsMap = new HashMap<>(4);
                        dsMap.put("type", slaverDatabaseProperties.getType().get(dataSourceName));
                        dsMap.put("url", slaverDatabaseProperties.getUrl().get(dataSourceName));
                        dsMap.put("driverClassName", slaverDatabaseProperties.getDriverClassName().get(dataSourceName));
                        dsMap.put("username", slaverDatabaseProperties.getUsername().get(dataSourceName));
                        dsMap.put("password", slaverDatabaseProperties.getPassword().get(dataSourceName));
                        DataSource ds = buildDataSource(dsMap);
                        // A repeated name, as in "a,a", is built twice, and the later pool
                        // replaces the earlier one in the map.
                        slaverDataSources.put(dataSourceName, ds);
                        bindDataSourceInfo(dsMap, ds, env);
                        log.info("DynamicDataSourceRegister.Init.Slaver.Database.Success.Name={}......", dataSourceName);
                    } catch (Exception e) {
                        // One failing slaver ends the loop and aborts startup, so the slavers
                        // built before it are never registered.
                        log.error("Init.Slaver.DataSource.Config.Error.Name={}", dataSourceName, e);
                        throw new DataSourceConfigException("Slaver.DataSource.Config.Error.Name=" + dataSourceName + ";Please.Check[" + JdbcConfigNames.DATABASE_SLAVER_DATASOURCE_PREFIX + "]");
                    }
                }
            }
        }
    }

    /**
     * Only logs; the registration work happens in postProcessBeanDefinitionRegistry.
     */
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory configurableListableBeanFactory) throws BeansException {
        log.info("DynamicDataSourceRegister.postProcessBeanFactory");
    }
}
