/*
 * Binds executor settings under valsalin.mq.xxl-job and turns them into the XxlJobSpringExecutor
 * bean, which registers this application with the xxl-job admin addresses and runs its @XxlJob
 * tasks. Strings left unset stay null and the two ints stay 0, and all are passed to the executor
 * as they are.
 */
package com.valsalin.framework.mq.config;

import com.xxl.job.core.executor.impl.XxlJobSpringExecutor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * @description: xxl-job 执行器配置，注册 @XxlJob 任务（发送MQ任务、检查MQ消费状态任务）
 */
@Data
@Slf4j
@Configuration
@ConfigurationProperties(prefix = "valsalin.mq.xxl-job")
public class XxlJobExecutorConfig {

    /**
     * 调度中心地址，多个逗号分隔
     */
    private String adminAddresses;

    /**
     * 执行器通讯TOKEN
     */
    private String accessToken;

    /**
     * 执行器名称
     */
    private String appname;

    /**
     * 执行器注册地址
     */
    private String address;

    /**
     * 执行器IP
     */
    private String ip;

    /**
     * 执行器端口
     */
    private int port;

    /**
     * 执行器日志路径
     */
    private String logPath;

    /**
     * 执行器日志保存天数
     */
    private int logRetentionDays;

    /**
     * Copies every bound property onto a new executor with no defaults or checks, so the executor
     * itself decides how to treat null addresses or a zero port.
     */
    @Bean
    public XxlJobSpringExecutor xxlJobExecutor() {
        // Only appname and port are logged; the access token is not written to the log.
        log.info("XxlJobExecutorConfig.Init.Appname={},Port={}", appname, port);
        XxlJobSpringExecutor xxlJobSpringExecutor = new XxlJobSpringExecutor();
        xxlJobSpringExecutor.setAdminAddresses(adminAddresses);
        xxlJobSpringExecutor.setAppname(appname);
        xxlJobSpringExecutor.setAddress(address);
        xxlJobSpringExecutor.setIp(ip);
        xxlJobSpringExecutor.setPort(port);
        xxlJobSpringExecutor.setAccessToken(accessToken);
        xxlJobSpringExecutor.setLogPath(logPath);
        xxlJobSpringExecutor.setLogRetentionDays(logRetentionDays);
        return xxlJobSpringExecutor;
    }
}
