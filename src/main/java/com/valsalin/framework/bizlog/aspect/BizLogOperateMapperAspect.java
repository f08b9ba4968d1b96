/*
 * Wraps updateById and update methods of mapper types under com..mapper packages and records an
 * update business log that compares the stored row with the entity being written. Logging applies
 * when it is switched on, the first argument is a BaseDo, and its class carries @BizLogTable with
 * isEnabled set. It then resolves the table name, fills the update system values and reads the
 * current row by the entity's id. Next it runs the update and passes the new entity and the old
 * row to saveBizLog. If no stored row is found, it logs an error and runs the update without a
 * business log; in every other case the update just proceeds.
 */
package com.valsalin.framework.bizlog.aspect;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.text.CharSequenceUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.annotation.TableName;
import com.valsalin.framework.bizlog.config.BizLogProperties;
import com.valsalin.framework.bizlog.dao.repository.impl.StandardDataServiceImpl;
import com.valsalin.framework.bizlog.service.BizLogWrapperService;
import com.valsalin.framework.business.service.BaseDaoInitialService;
import com.valsalin.framework.model.BaseDo;
import com.valsalin.framework.model.anntation.BizLogTable;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.reflection.DefaultReflectorFactory;
import org.apache.ibatis.reflection.ReflectorFactory;
import org.apache.ibatis.reflection.factory.DefaultObjectFactory;
import org.apache.ibatis.reflection.factory.ObjectFactory;
import org.apache.ibatis.reflection.wrapper.DefaultObjectWrapperFactory;
import org.apache.ibatis.reflection.wrapper.ObjectWrapperFactory;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 切面：更新数据处理方法
 */
@Aspect
@Component
public class BizLogOperateMapperAspect {
    private static final Logger log = LoggerFactory.getLogger(BizLogOperateMapperAspect.class);

    private final StandardDataServiceImpl standardDataService;

    private final BizLogWrapperService bizLogWrapperService;

    private final BizLogProperties logProperties;
    private final BaseDaoInitialService baseDaoInitialService;
    private static final ObjectFactory DEFAULT_OBJECT_FACTORY = new DefaultObjectFactory();
    private static final ObjectWrapperFactory DEFAULT_OBJECT_WRAPPER_FACTORY = new DefaultObjectWrapperFactory();
    private static final ReflectorFactory REFLECTOR_FACTORY = new DefaultReflectorFactory();

    @Autowired
    public BizLogOperateMapperAspect(StandardDataServiceImpl standardDataService
            ,BizLogWrapperService bizLogWrapperService
            ,BizLogProperties logProperties ,BaseDaoInitialService baseDaoInitialService) {
        this.standardDataService = standardDataService;
        this.bizLogWrapperService = bizLogWrapperService;
        this.logProperties = logProperties;
        this.baseDaoInitialService = baseDaoInitialService;
    }

    @Pointcut("execution(* com..*.mapper..*.updateById(..))" +
            " || execution(* com..*.mapper..*.update(..)) "

    )
    public void updateByIdLogPointCut() {
    }

    @Pointcut("execution(* com.yifei..*.dao.repository.*Repository.saveOrUpdateBatch(..))"
    )
    public void saveOrUpdateBatchLogPointCut() {
    }


    @Around("updateByIdLogPointCut()")
    public Object updateAddLog(ProceedingJoinPoint joinPoint) throws Throwable {
        Object[] args = joinPoint.getArgs();
        if(log.isDebugEnabled()){

        }
        // Update calls whose entity argument is null or not a BaseDo proceed with no logging.
        if (!logProperties.isEnabled() || !(args[0] instanceof BaseDo)) {
            return joinPoint.proceed();
        }
        //判断当前数据是否存在@BizLogTable注解
        BaseDo baseModel = (BaseDo) args[0];

        boolean isLogEnabled = false;
        BizLogTable logTable = baseModel.getClass().getAnnotation(BizLogTable.class);
        if (logTable != null) {
            isLogEnabled = logTable.isEnabled();
        }

        if (!isLogEnabled) {
            return joinPoint.proceed();
        }
        //获取操作数据的表名
        TableName tableAnnotation = baseModel.getClass().getAnnotation(TableName.class);
        // The table name defaults to the snake case of the class name, e.g. SysUser gives
        // sys_user, and @TableName overrides it.
        String tableName = CharSequenceUtil.toUnderlineCase(baseModel.getClass().getSimpleName());
        if (tableAnnotation != null) {
            tableName = tableAnnotation.value();
        }

        // Unlike the insert aspect, update system values are always filled here. This happens
        // before the old row is read and before the update runs, so both the written row and the
        // logged entity carry them.
        baseDaoInitialService.initialUpdateBaseDaoSystemValue(baseModel);

        //原始数据
        Long originalObjId = baseModel.getId();
        // The old row has to be read before proceeding, because once the update runs the row holds
        // the new values.
        JSONObject oldModel = standardDataService.selectDataById(tableName,originalObjId);
        // A missing row leaves nothing to compare against, so only an error is logged and control
        // falls through to the plain proceed below.
        if (oldModel == null) {
            if(log.isErrorEnabled()){
                log.error("SystemOperateLogAspect.updateAddLog.error.Data.NotExist.TableName={},ID={}",tableName, originalObjId);
            }
        }else {
            //执行
            Object obj = joinPoint.proceed();
            //用于判断更新数据是否写入
            bizLogWrapperService.saveBizLog(baseModel,oldModel);
            // If the update throws, saveBizLog is never reached and no business log is written.
            return obj;
        }

        return joinPoint.proceed();
    }

    private String replaceSqlParameter(String whereSql, String key, Object value) {
        if (StringUtils.isEmpty(whereSql)) {
            return "";
        }
        String val = "";
        if (value instanceof String) {
            val = "'" + value.toString() + "'";
        } else if (value instanceof Date) {
            val = "'" + DateUtil.format((Date) value, "yyyy-MM-dd HH:mm:ss") + "'";
        } else {
            val = value.toString();
        }
        return StringUtils.replace(whereSql, key, val);
    }

}
