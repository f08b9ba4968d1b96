/*
 * Reads task rows from send_mq_task_info for the sending job and the consumption check. Each query
 * is limited to one mq_partition_key, so separate workers can each take a share of the table.
 * Plain inserts and updates come from MyBatis-Plus BaseMapper.
 */
package com.valsalin.framework.mq.mapper.mysql;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.valsalin.framework.mq.entity.SendMqTaskInfo;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface SendMqTaskMapper extends BaseMapper<SendMqTaskInfo> {

    /**
     * Picks WAIT_SEND tasks and SEND_FAILED tasks whose next send time has come, of one partition,
     * fewest failures first and then by id, at most pageSize rows.
     */
    @Select("SELECT * FROM send_mq_task_info WHERE (mq_task_status='WAIT_SEND' OR (mq_task_status='SEND_FAILED' AND next_send_time <= NOW())) AND mq_partition_key=#{mqPartitionKey} ORDER BY send_failed_times, id LIMIT ${pageSize}")
    List<SendMqTaskInfo> selectNoSendMqTask(@Param("mqPartitionKey") int mqPartitionKey, @Param("pageSize") int pageSize);

    /**
     * Picks SEND_SUCCESS tasks of one partition whose send_date_time lies inside the window, with
     * both ends included. It uses the same ordering and row limit as the query above. Rows with a
     * null send_date_time never match, because SQL comparisons with NULL are not true.
     */
    @Select("SELECT * FROM send_mq_task_info WHERE mq_task_status='SEND_SUCCESS' AND mq_partition_key=#{mqPartitionKey} "
        + " AND send_date_time >= #{beginSendDateTime} AND send_date_time <= #{endSendDateTime} "
        + " ORDER BY send_failed_times, id LIMIT ${pageSize}")
    List<SendMqTaskInfo> selectNoConsumedMqTask(@Param("mqPartitionKey") int mqPartitionKey,
                                                @Param("beginSendDateTime") Date beginSendDateTime, @Param("endSendDateTime") Date endSendDateTime,
                                                @Param("pageSize") int pageSize);

}
