package com.valsalin.framework.mq.repository.myql;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.valsalin.framework.mq.entity.SendMqTaskInfo;
import com.valsalin.framework.mq.mapper.mysql.SendMqTaskMapper;
import com.valsalin.framework.mq.repository.SendMqTaskRepository;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Implements the repository by handing each query straight to SendMqTaskMapper, which it gets from
 * ServiceImpl's base mapper. ServiceImpl itself supplies the batch update and save that
 * SendMqTaskBiz calls.
 */
@Component
public class SendMqTaskRepositoryImpl extends ServiceImpl<SendMqTaskMapper, SendMqTaskInfo>
    implements SendMqTaskRepository {

    @Override
    public List<SendMqTaskInfo> selectNoSendMqTask(int partitionKey, int pageSize) {
        // Arguments pass through unchanged, with no extra filtering or paging.
        return this.getBaseMapper().selectNoSendMqTask(partitionKey, pageSize);
    }

    @Override
    public List<SendMqTaskInfo> selectNoConsumedMqTask(int partitionKey, Date beginSendDateTime, Date endSendDateTime, int pageSize) {
        return this.getBaseMapper().selectNoConsumedMqTask(partitionKey, beginSendDateTime, endSendDateTime, pageSize);
    }

}
