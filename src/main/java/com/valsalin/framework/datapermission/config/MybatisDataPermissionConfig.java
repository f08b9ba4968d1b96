/*
 * Once Spring has injected every SqlSessionFactory bean, this configuration registers one
 * data-permission interceptor, one sensitive-field interceptor, one result-set interceptor and one
 * update interceptor on each factory's MyBatis configuration. It runs once at startup through the
 * post-construct hook, and each factory gets the same four interceptor instances.
 */
package com.valsalin.framework.datapermission.config;

import com.valsalin.framework.datapermission.interceptor.DataPermissionInterceptor;
import com.valsalin.framework.datapermission.interceptor.ResultSetInterceptor;
import com.valsalin.framework.datapermission.interceptor.SensitiveInterceptor;
import com.valsalin.framework.datapermission.interceptor.UpdateInterceptor;

import jakarta.annotation.PostConstruct;

import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;

@Slf4j
@Configuration
public class MybatisDataPermissionConfig {
    /**
     * Collects every SqlSessionFactory in the context, so each configured data source gets the
     * interceptors; as a required list, startup fails if none exists.
     */
    @Autowired
    private List<SqlSessionFactory> sqlSessionFactoryList;

    /**
     * 为所有 SqlSessionFactory 添加拦截器
     */
    @PostConstruct
    public void addMySqlInterceptor() {
        // Created once outside the loop, so all factories share these instances and any state they
        // keep.
        DataPermissionInterceptor interceptor = new DataPermissionInterceptor();
        SensitiveInterceptor sensitiveInterceptor = new SensitiveInterceptor();
        ResultSetInterceptor resultSetInterceptor = new ResultSetInterceptor();
        UpdateInterceptor updateInterceptor = new UpdateInterceptor();
        for (SqlSessionFactory sqlSessionFactory : sqlSessionFactoryList) {
            sqlSessionFactory.getConfiguration().addInterceptor(interceptor);
            sqlSessionFactory.getConfiguration().addInterceptor(sensitiveInterceptor);
            sqlSessionFactory.getConfiguration().addInterceptor(resultSetInterceptor);
            sqlSessionFactory.getConfiguration().addInterceptor(updateInterceptor);
        }
    }


}
