package com.valsalin.framework.bizlog.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.valsalin.framework.bizlog.entity.BusinessLog;

import java.util.List;

/**
 * <p>
 * 系统操作记录表 服务类
 * </p>
 */
public interface BusinessLogService extends IService<BusinessLog> {

	/**
	 * 批量插入操作日志
	 */
	void batchInsert(List<BusinessLog> operateLogList);
}
