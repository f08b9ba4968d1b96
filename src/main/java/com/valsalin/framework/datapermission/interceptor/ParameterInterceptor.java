/*
 * MyBatis plugin that encrypts the @EnDecryptField fields of a BaseDo parameter object just before
 * statement parameters are bound, then puts the plaintext back. intercept reads the handler's
 * parameter object, saves the annotated fields with snapshotEncryptFields, and has handleEncrypt
 * pass each one to doEncrypt, which writes AES output with the key from the encryptConfig bean. It
 * then lets the handler bind the changed object and restores the saved values in a finally block.
 * Null or non-BaseDo parameters are bound untouched.
 */
package com.valsalin.framework.datapermission.interceptor;

import cn.hutool.core.util.ReflectUtil;

import com.valsalin.framework.model.BaseDo;
import com.valsalin.framework.model.anntation.EnDecryptField;
import com.valsalin.framework.security.encrypt.config.EncryptConfig;
import com.valsalin.framework.util.AesUtil;
import com.valsalin.framework.util.ApplicationContextHelper;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;
import org.apache.ibatis.executor.parameter.ParameterHandler;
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

/**
 * 对 BaseDo 参数中标注 @EnDecryptField 的字段加密后再设置参数
 *
 */
@Deprecated
@Intercepts({
        // Runs before the handler binds values to the PreparedStatement, so the encrypted values
        // are what get bound.
        @Signature(type = ParameterHandler.class, method = "setParameters", args = {PreparedStatement.class})
})
@Slf4j
public class ParameterInterceptor implements Interceptor {

    // Stateless factories shared by every MetaObject this interceptor builds, so none are created
    // per call.
    private static final ObjectFactory DEFAULT_OBJECT_FACTORY = new DefaultObjectFactory();
    private static final ObjectWrapperFactory DEFAULT_OBJECT_WRAPPER_FACTORY = new DefaultObjectWrapperFactory();
    private static final ReflectorFactory REFLECTOR_FACTORY = new DefaultReflectorFactory();

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        if (log.isDebugEnabled()) {
            log.debug("ParameterInterceptor.intercept.start");
        }
        final Object target = invocation.getTarget();
        final ParameterHandler parameterHandler = (ParameterHandler) target;
        // Reads the handler's parameterObject property by name through MyBatis reflection instead
        // of casting to a concrete handler class.
        final MetaObject metaParameterHandler = MetaObject.forObject(parameterHandler, DEFAULT_OBJECT_FACTORY, DEFAULT_OBJECT_WRAPPER_FACTORY, REFLECTOR_FACTORY);
        MetaObject.forObject(invocation.getArgs(), DEFAULT_OBJECT_FACTORY, DEFAULT_OBJECT_WRAPPER_FACTORY, REFLECTOR_FACTORY);
        final PreparedStatement ps = (PreparedStatement) invocation.getArgs()[0];


        Object parameterObject;
        // Stays null when nothing was encrypted, which tells the finally block there is nothing to
        // restore.
        Map<Field, Object> originals = null;
        parameterObject = metaParameterHandler.getValue("parameterObject");
        if (null != parameterObject) {
            // Only BaseDo parameters are encrypted; any other parameter object passes through
            // unchanged.
            if (parameterObject instanceof BaseDo) {
                // Fields are overwritten in place while the values are bound, and the caller's
                // object gets its original values back afterwards.
                originals = snapshotEncryptFields(parameterObject);
                handleEncrypt(parameterObject);
                metaParameterHandler.setValue("parameterObject", parameterObject);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("ParameterInterceptor.intercept.end");
        }
        try {
            return invocation.proceed();
        } finally {
            // Restoring in finally means the caller's object is back to plaintext even when
            // binding or the statement throws; a field holding "abc" is ciphertext only during
            // proceed and reads "abc" again afterwards.
            if (originals != null) {
                for (Map.Entry<Field, Object> entry : originals.entrySet()) {
                    ReflectUtil.setFieldValue(parameterObject, entry.getKey(), entry.getValue());
                }
            }
        }
    }

    // Uses the same annotation filter over the same declared fields as handleEncrypt, so every
    // field that gets encrypted has a saved original; a null value is saved and put back as null.
    private Map<Field, Object> snapshotEncryptFields(Object parameter) {
        Map<Field, Object> originals = new HashMap<>();
        for (Field field : parameter.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(EnDecryptField.class)) {
                originals.put(field, ReflectUtil.getFieldValue(parameter, field));
            }
        }
        return originals;
    }

    // The value goes through toString before encryption, so a non-String field is handed a String
    // result. Exceptions are caught per field, so one failing field does not stop the rest from
    // being encrypted.
    private void doEncrypt(Object obj, Field field) {
        try {
            // A null field value throws here; the error is logged and the field keeps its value.
            String value = ReflectUtil.getFieldValue(obj, field).toString();
            // The key bean is fetched from the context for every field encrypted.
            EncryptConfig encryptConfig = (EncryptConfig) ApplicationContextHelper.getApplicationContext().getBean("encryptConfig");
            String encryptValue = AesUtil.encryptMysql(value, encryptConfig.getKey());
            ReflectUtil.setFieldValue(obj, field, encryptValue);
        } catch (Exception e) {
            log.error("QueryExecutorInterceptor.doEncrypt.ERROR", e);
        }
    }

    private void handleEncrypt(Object parameter) {
        final Class<?> sourceClass = parameter.getClass();
        List<Field> fieldList = new ArrayList<>();
        // getDeclaredFields covers only the concrete class, so annotated fields declared in a
        // superclass are not encrypted.
        fieldList = Stream.of(sourceClass.getDeclaredFields()).filter(field -> field.isAnnotationPresent(EnDecryptField.class)).collect(Collectors.toList());
        // Each field is encrypted on its own, with no dependence on the order getDeclaredFields
        // returns.
        fieldList.stream().forEach(field -> doEncrypt(parameter, field));
    }

    @Override
    public Object plugin(Object target) {
        // Plugin.wrap proxies only targets whose type matches the @Signature, here
        // ParameterHandler; any other target is returned unwrapped.
        return Plugin.wrap(target, this);
    }

    // The plugin reads no configuration properties.
    @Override
    public void setProperties(Properties properties) {

    }
}
