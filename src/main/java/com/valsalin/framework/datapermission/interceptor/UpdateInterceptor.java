/*
 * Encrypts annotated fields of an entity just before MyBatis runs a write, by hooking
 * Executor.update, which MyBatis uses for insert, update and delete statements alike. intercept
 * picks the entity: for an INSERT whose parameter is a BaseDo it uses that parameter, otherwise it
 * reads the "et" property of the parameter. handleEncrypt collects the class's fields marked
 * EnDecryptField with encrypt enabled, and doEncrypt rewrites each non-null value in place with
 * the key of the encryptConfig bean. The statement then proceeds with the changed object, so the
 * SQL binds the ciphertext.
 */
package com.valsalin.framework.datapermission.interceptor;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ReflectUtil;

import com.valsalin.framework.model.BaseDo;
import com.valsalin.framework.model.anntation.EnDecryptField;
import com.valsalin.framework.security.encrypt.config.EncryptConfig;
import com.valsalin.framework.util.AesUtil;
import com.valsalin.framework.util.ApplicationContextHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 更新时对加密字段进行AES加密
 **/
@Intercepts({@Signature(
        type = Executor.class,
        method = "update",
        args = {MappedStatement.class, Object.class}
)})
public class UpdateInterceptor implements Interceptor {

    private static final Logger log = LoggerFactory.getLogger(UpdateInterceptor.class);

    // Stateless MyBatis reflection factories, shared by every call, used only to build the
    // MetaObject wrapper around the raw statement parameter.
    private static final ObjectFactory DEFAULT_OBJECT_FACTORY = new DefaultObjectFactory();
    private static final ObjectWrapperFactory DEFAULT_OBJECT_WRAPPER_FACTORY = new DefaultObjectWrapperFactory();
    private static final ReflectorFactory REFLECTOR_FACTORY = new DefaultReflectorFactory();
    // Class name to its encryptable fields; handleEncrypt reads it, and a missing or empty entry
    // makes it scan the class instead.
    private static final Map<String, List<Field>> encryptFieldCache = new HashMap<>();


    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        MappedStatement mappedStatement = (MappedStatement) invocation.getArgs()[0];
        SqlCommandType sqlCommandType = mappedStatement.getSqlCommandType();
        Object[] objects = invocation.getArgs();
        // The wrapper lets "et" be read the same way whether the parameter is a map or a bean.
        MetaObject parameterObj = MetaObject.forObject(objects[1], DEFAULT_OBJECT_FACTORY, DEFAULT_OBJECT_WRAPPER_FACTORY, REFLECTOR_FACTORY);
        Object paramObj;
        try {
            if (SqlCommandType.INSERT == sqlCommandType && parameterObj.getOriginalObject() instanceof BaseDo) {
                paramObj = parameterObj.getOriginalObject();
            } else {
                // For a map parameter lacking the key this yields null, and nothing is encrypted.
                paramObj = parameterObj.getValue("et");
            }
        } catch (Exception e) {
            // When reading "et" throws, the fallback is the MetaObject wrapper itself, which is
            // not a BaseDo, so the check below skips encryption.
            paramObj = parameterObj;
        }
        if (paramObj != null && paramObj instanceof BaseDo) {
            // 进行AES加密
            handleEncrypt(paramObj);
        }
        return invocation.proceed();
    }

    /**
     * 进行加密
     *
     * @param parameter
     */
    private void handleEncrypt(Object parameter) {
        Class<?> sourceClass = parameter.getClass();
        List<Field> fieldList = new ArrayList<>();
        if (encryptFieldCache.get(sourceClass.getName()) != null) {
            fieldList = encryptFieldCache.get(sourceClass.getName());
        }
        // Only the class's own declared fields are scanned, so annotated fields inherited from a
        // superclass are not included.
        if (CollUtil.isEmpty(fieldList)) {
            fieldList = Stream.of(sourceClass.getDeclaredFields())
                    .filter(field -> field.isAnnotationPresent(EnDecryptField.class))
                    .filter(field -> field.getAnnotation(EnDecryptField.class).encrypt())
                    .collect(Collectors.toList());
        }
        fieldList.stream().forEach(field -> doEncrypt(parameter, field));
    }

    private void doEncrypt(Object obj, Field field) {
        try {
            Object value = ReflectUtil.getFieldValue(obj, field);
            if (value == null) {
                return;
            }
            EncryptConfig encryptConfig = (EncryptConfig) ApplicationContextHelper.getApplicationContext().getBean("encryptConfig");
            // Decryption is tried first to tell ciphertext from plaintext: a blank result counts
            // as plaintext and is encrypted, while a value that decrypts to non-blank text is left
            // as is, so re-saving a loaded entity does not encrypt it twice.
            String decryptVal = AesUtil.decryptMysql(value.toString(), encryptConfig.getKey());
            if (StringUtils.isBlank(decryptVal)) {
                String encryptValue = AesUtil.encryptMysql(value.toString(), encryptConfig.getKey());
                // The field is set to a String built from value.toString(), whatever the field's
                // declared type.
                ReflectUtil.setFieldValue(obj, field, encryptValue);
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so the write still proceeds with the field left
            // as it was.
            log.error("UpdateInterceptor.doEncrypt.ERROR", e);
        }
    }

    @Override
    public Object plugin(Object target) {
        // Wrapping the executor is what routes its update calls through intercept.
        return Plugin.wrap(target, this);
    }

    // The interceptor reads no plugin properties.
    @Override
    public void setProperties(Properties properties) {

    }
}
