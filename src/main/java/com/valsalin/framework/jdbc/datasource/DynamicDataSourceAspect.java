package com.valsalin.framework.jdbc.datasource;

import java.util.Deque;
import java.util.LinkedList;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * description: 动态数据源切换AOP, 开发者可自行集成扩展核心关键词@TargetDataSource
 */
@Aspect
@Order(-10)
@Component
public class DynamicDataSourceAspect {
    private static final Logger log = LoggerFactory.getLogger(DynamicDataSourceAspect.class);

    /**
     * The key each running annotated call found on entry, innermost first; null stands for the default source.
     */
    private static final ThreadLocal<Deque<String>> ENCLOSING_DATASOURCE_NAMES = ThreadLocal.withInitial(LinkedList::new);

    /**
     * description: 切换数据源
     * @param point joinPoint连接点
     * @param ds 注解
     */
    @Before("@annotation(ds)")
    public void changeDataSource(JoinPoint point, TargetDataSource ds) {
        String dataSourceName = ds.name();
        ENCLOSING_DATASOURCE_NAMES.get().push(DataSourceContextHolder.getDataSourceName());
        // An unknown name is only logged. The thread keeps whatever key it already had, and null
        // means the default source.
        if (!DataSourceContextHolder.containsDataSource(dataSourceName)) {
            log.error("DynamicDataSourceAspect.Cannot.Change.DataSource.Not.Exist.Name={};Method={}", ds.name(), point.getSignature());
        } else {
            if (log.isDebugEnabled()) {
                log.debug("DynamicDataSourceAspect.Change.DataSource.Name={};Method={}", ds.name(), point.getSignature());
            }
            DataSourceContextHolder.setDataSourceName(ds.name());
        }
    }

    /**
     * description: 注解作用于任意方法返回和异常执行时, 清除数据源连接
     * @param point joinPoint连接点
     * @param ds 注解
     */
    @After("@annotation(ds)")
    public void restoreDataSource(JoinPoint point, TargetDataSource ds) {
        if (log.isDebugEnabled()) {
            log.debug("DynamicDataSourceAspect.Restore.DataSource.Name={};Method={}", ds.name(), point.getSignature());
        }
        // Runs after both normal return and exception, so the key never outlives the annotated
        // call on this thread: the enclosing call's key comes back, or none at the outermost call.
        String enclosingDataSourceName = ENCLOSING_DATASOURCE_NAMES.get().pop();
        if (enclosingDataSourceName == null) {
            DataSourceContextHolder.clearCurrentThreadDataSource();
        } else {
            DataSourceContextHolder.setDataSourceName(enclosingDataSourceName);
        }
    }
}
