/*
 * Wraps any insert method of a mapper type under a com..mapper package and records an insert
 * business log. Logging applies when it is switched on, the first argument is a BaseDo, and its
 * class carries @BizLogTable with insert logging enabled. It then fills the update system values
 * if no update user id is set, runs the insert, and passes the entity to saveInsertBizLog.
 * Otherwise the insert runs unchanged.
 */
package com.valsalin.framework.bizlog.aspect;

import com.valsalin.framework.bizlog.config.BizLogProperties;
import com.valsalin.framework.bizlog.dao.repository.impl.StandardDataServiceImpl;
import com.valsalin.framework.bizlog.service.BizLogWrapperService;
import com.valsalin.framework.business.service.BaseDaoInitialService;
import com.valsalin.framework.model.BaseDo;
import com.valsalin.framework.model.anntation.BizLogTable;

import org.apache.commons.lang3.ObjectUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 新增数据  处理方法
 */
@Aspect
@Component
public class BizInsertLogOperateMapperAspect {
    private static final Logger log = LoggerFactory.getLogger(BizInsertLogOperateMapperAspect.class);

    private final StandardDataServiceImpl standardDataService;

    private final BizLogWrapperService bizLogWrapperService;

    private final BizLogProperties logProperties;
    private final BaseDaoInitialService baseDaoInitialService;

    @Autowired
    public BizInsertLogOperateMapperAspect(StandardDataServiceImpl standardDataService
            ,BizLogWrapperService bizLogWrapperService
            ,BizLogProperties logProperties ,BaseDaoInitialService baseDaoInitialService) {
        this.standardDataService = standardDataService;
        this.bizLogWrapperService = bizLogWrapperService;
        this.logProperties = logProperties;
        this.baseDaoInitialService = baseDaoInitialService;
    }

    @Pointcut("execution(* com..*.mapper..*.insert(..))")
    public void insertLogPointCut() {
    }


    @Around("insertLogPointCut()")
    public Object insertAddLog(ProceedingJoinPoint joinPoint) throws Throwable {
        Object[] args = joinPoint.getArgs();
        if(log.isDebugEnabled()){

        }
        // Logging off, or a first argument that is not a BaseDo (including null), skips every step
        // below.
        if (!logProperties.isEnabled() || !(args[0] instanceof BaseDo)) {
            return joinPoint.proceed();
        }
        //判断当前数据是否存在@BizLogTable注解
        BaseDo baseModel = (BaseDo) args[0];

        boolean insertLogEnabled = false;
        // Insert logging reads isInsertEnabled, a switch separate from the isEnabled flag that the
        // update and batch aspects check.
        BizLogTable logTable = baseModel.getClass().getAnnotation(BizLogTable.class);
        if (logTable != null) {
            insertLogEnabled = logTable.isInsertEnabled();
        }

        if (!insertLogEnabled) {
            return joinPoint.proceed();
        }
        // System values are filled only when no update user id is set, so a value already supplied
        // by the caller is kept.
        if(ObjectUtils.isEmpty(baseModel.getUpdateUserId())) {
            baseDaoInitialService.initialUpdateBaseDaoSystemValue(baseModel);
        }
        //执行
        Object obj = joinPoint.proceed();
        //记录新增业务日志
        bizLogWrapperService.saveInsertBizLog(baseModel);
        // The log is written only after the insert returns; if the insert throws, no log is
        // written.
        return obj;
    }
}
