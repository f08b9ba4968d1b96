/*
 * Intercepts MyBatis result-set handling so that statements whose first result map type carries
 * @ExtendModel are mapped by CustomMybatisResultSetHandler instead of the default handler. It
 * reads the intercepted handler's internal state (mapped statement, parameter handler, executor,
 * result handler, bound SQL and row bounds) through MetaObject reflection and gives it all to the
 * custom handler. Every other statement goes on to the original handler through
 * invocation.proceed(). MybatisBeanConfig registers it as a bean with empty properties.
 */
package com.valsalin.framework.jdbc.mybatis.extend;

import com.valsalin.framework.jdbc.mybatis.annotation.ExtendModel;

import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.executor.parameter.ParameterHandler;
import org.apache.ibatis.executor.resultset.ResultSetHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.DefaultReflectorFactory;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.ReflectorFactory;
import org.apache.ibatis.reflection.factory.DefaultObjectFactory;
import org.apache.ibatis.reflection.factory.ObjectFactory;
import org.apache.ibatis.reflection.wrapper.DefaultObjectWrapperFactory;
import org.apache.ibatis.reflection.wrapper.ObjectWrapperFactory;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

@Slf4j
@Intercepts(@Signature(type = ResultSetHandler.class, method = "handleResultSets", args = Statement.class))
public class CustomMybatisInterceptor implements Interceptor {

    /**
     * Shared default factories let MetaObject reflect over any target handler without a
     * Configuration, and the reflector factory caches class metadata between calls.
     */
    private static final ObjectFactory DEFAULT_OBJECT_FACTORY = new DefaultObjectFactory();
    private static final ObjectWrapperFactory DEFAULT_OBJECT_WRAPPER_FACTORY = new DefaultObjectWrapperFactory();
    private static final ReflectorFactory REFLECTOR_FACTORY = new DefaultReflectorFactory();

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        ResultSetHandler resultSetHandler = (ResultSetHandler) invocation.getTarget();
        // Values are read by property name, so each string below must match a property of the
        // concrete handler object that MyBatis intercepts here.
        MetaObject metaResultSetHandler = MetaObject.forObject(resultSetHandler, DEFAULT_OBJECT_FACTORY, DEFAULT_OBJECT_WRAPPER_FACTORY, REFLECTOR_FACTORY);
        MappedStatement mappedStatement = (MappedStatement) metaResultSetHandler.getValue("mappedStatement");
        ParameterHandler parameterHandler = (ParameterHandler) metaResultSetHandler.getValue("parameterHandler");
        Executor executor = (Executor) metaResultSetHandler.getValue("executor");
        ResultHandler resultHandler = (ResultHandler) metaResultSetHandler.getValue("resultHandler");
        BoundSql boundSql = (BoundSql) metaResultSetHandler.getValue("boundSql");
        RowBounds rowBounds = (RowBounds) metaResultSetHandler.getValue("rowBounds");
        if (null != mappedStatement) {
            List<ResultMap> resultMaps = mappedStatement.getResultMaps();
            // Only the first result map's type decides the route, so a statement mapped to a class
            // annotated with ExtendModel sends its whole result set to the custom handler.
            Class<?> resultType = resultMaps.get(0).getType();
            // The Statement is taken from args[0], so the custom path needs at least one argument.
            if (ArrayUtils.isNotEmpty(invocation.getArgs()) && CollectionUtils.isNotEmpty(resultMaps)) {
                // Passed to the custom handler as a constant true on every call.
                boolean isSetExtendModelColumn = true;
                if (resultType.isAnnotationPresent(ExtendModel.class)) {
                    ResultSetHandler customResultSetHandler = new CustomMybatisResultSetHandler(executor, mappedStatement, parameterHandler
                            , resultHandler, boundSql, rowBounds, isSetExtendModelColumn);
                    Statement statement = (Statement) invocation.getArgs()[0];
                    // Returning here skips invocation.proceed(), so the original handler never
                    // reads this statement's results.
                    return customResultSetHandler.handleResultSets(statement);
                }
            }
        }
        return invocation.proceed();
    }

    @Override
    public Object plugin(Object o) {
        // Plugin.wrap only proxies targets that implement a type named in @Signature, which here
        // is ResultSetHandler. Any other object is returned unwrapped.
        return Plugin.wrap(o, this);
    }

    /**
     * No settings are read, so the empty Properties passed by MybatisBeanConfig have no effect.
     */
    @Override
    public void setProperties(Properties properties) {

    }
}
