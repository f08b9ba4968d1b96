/*
 * Before any method of a class whose name ends in Controller under the com.valsalin packages runs,
 * decrypts annotated string fields inside the request payload. Only the first argument is looked
 * at, and only when it is an ApiRequest; its getJsonData value is walked by reflection, recursing
 * into the elements of List fields. Each annotated field is decrypted with the key of the
 * encryptConfig bean and written back, and the call then proceeds with the same argument objects.
 */
package com.valsalin.framework.desensitization.aspect;

import cn.hutool.core.annotation.AnnotationUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ReflectUtil;

import com.valsalin.framework.api.model.ApiRequest;
import com.valsalin.framework.desensitization.annotation.DesensitizationDecryptAnnotation;
import com.valsalin.framework.security.encrypt.config.EncryptConfig;
import com.valsalin.framework.util.AesUtil;
import com.valsalin.framework.util.ApplicationContextHelper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * 对Controller入参中标注了解密注解的字段进行解密
 */
@Slf4j
@Aspect
@Component
@Order(value = 1)
public class DesensitizationDecryptAspect {

  @Pointcut("execution(* com.valsalin..*.*Controller.*(..))")
  public void interceptPoint() {

  }

  /**
   * 对入参解密
   */
  @Around(value = "interceptPoint()")
  public Object exePointCut(ProceedingJoinPoint joinPoint) {
    log.info("SensitizationAspect.exePointCut");
    try {
      Object[] objs = joinPoint.getArgs();
      ((MethodSignature) joinPoint.getSignature()).getParameterNames();
      //尝试获取@DesensitizationDecryptAnnotation注解的字段
      if (objs != null && objs.length > 0 && objs[0] instanceof ApiRequest) {
        ApiRequest<?> apiRequest = (ApiRequest<?>) objs[0];
        senDecrypt(apiRequest.getJsonData());
      }
      // proceed declares Throwable, so runtime exceptions and errors are rethrown unchanged while
      // checked ones are wrapped in a RuntimeException.
      return joinPoint.proceed();
    } catch (RuntimeException | Error ex) {
      throw ex;
    } catch (Throwable ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * 对入参要解密的字段，进行解密
   */
  private void senDecrypt(Object dtoParamObj) {
    if (dtoParamObj == null) {
      return;
    }
    Field[] fields = ReflectUtil.getFields(dtoParamObj.getClass());
    if (fields == null) {
      return;
    }
    // A List field is first recursed into, element by element, and is then still checked for the
    // annotation like any other field; null elements stop at the null check above.
    Arrays.stream(fields).forEach((field) -> {
      Class fieldTypeClass = field.getType();
      //对列表字段处理
      if (List.class.isAssignableFrom(fieldTypeClass)) {
        //尝试对列表中每个对象进行递归解密
        List dtoSublist = (List) ReflectUtil.getFieldValue(dtoParamObj, field);
        if (CollectionUtil.isNotEmpty(dtoSublist)) {
          for (Object dtoSubItem : dtoSublist) {
            senDecrypt(dtoSubItem);
          }
        }
      }
      //对字段上有注解的处理
      DesensitizationDecryptAnnotation decryptAnnotation = AnnotationUtil.getAnnotation(field, DesensitizationDecryptAnnotation.class);
      if (decryptAnnotation != null) {
        try {
          //获取字符串的值
          String deSenValue = (String) ReflectUtil.getFieldValue(dtoParamObj, field);
          EncryptConfig encryptConfig = (EncryptConfig) ApplicationContextHelper.getApplicationContext().getBean("encryptConfig");
          String decryptValue = AesUtil.decryptMysql(deSenValue, encryptConfig.getKey());
          // A blank decryption result leaves the stored value unchanged.
          if (StringUtils.isNotBlank(decryptValue)) {
            ReflectUtil.setFieldValue(dtoParamObj, field, decryptValue);
          }
        } catch (Exception e) {
          log.error("", e);
        }

      }
    });
  }
}
