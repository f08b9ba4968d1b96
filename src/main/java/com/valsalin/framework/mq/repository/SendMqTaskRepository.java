/*
 * Storage contract for send-MQ tasks. IService supplies batch update and save; the two queries
 * return tasks due for sending and sent tasks awaiting a consumption check, one partition at a
 * time.
 */
package com.valsalin.framework.mq.repository;

import com.baomidou.mybatisplus.extension.service.IService;
import com.valsalin.framework.mq.entity.SendMqTaskInfo;

import java.util.Date;
import java.util.List;

public interface SendMqTaskRepository extends IService<SendMqTaskInfo> {

    List<SendMqTaskInfo> selectNoSendMqTask(int partitionKey, int pageSize);

    List<SendMqTaskInfo> selectNoConsumedMqTask(int partitionKey, Date beginSendDateTime, Date endSendDateTime, int pageSize);

}
