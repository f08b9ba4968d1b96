/*
 * Declares the contract for writing a list of business log records into a log table named by the
 * caller, alongside MyBatis-Plus's generic IService operations for BizLogInfo.
 */
package com.valsalin.framework.bizlog.dao.repository;

import com.baomidou.mybatisplus.extension.service.IService;
import com.valsalin.framework.bizlog.entity.BizLogInfo;

import java.util.List;

public interface IBizLogRepositoryService extends IService<BizLogInfo> {

    /**
     * 保存日志列表
     *
     * @param logTableName
     * @param logList
     * @return
     */
    boolean saveOperateLog(String logTableName, List<BizLogInfo> logList);

}
