/*
 * Runs the send-and-verify cycle for stored MQ tasks. startSendMqTask loads due tasks and sends
 * each one through the ordered or the plain producer. It then writes back the status, message id
 * or failure data in a single batch. startCheckMqConsumeStatus asks RocketMQ whether each sent
 * message exists and was consumed. When a message keeps going missing and resend is enabled, it
 * inserts a WAIT_SEND copy, which a later startSendMqTask run picks up. Both methods handle one
 * partition and at most pageSize rows per call.
 */
package com.valsalin.framework.mq.services;

import com.alibaba.fastjson.JSONObject;
import com.valsalin.framework.mq.RocketMqSdkWrapper;
import com.valsalin.framework.mq.config.SendMqTaskConfig;
import com.valsalin.framework.mq.entity.SendMqTaskInfo;
import com.valsalin.framework.mq.enums.MqTaskStatus;
import com.valsalin.framework.mq.enums.MqType;
import com.valsalin.framework.mq.exception.SendMqException;
import com.valsalin.framework.mq.repository.SendMqTaskRepository;
import com.valsalin.framework.mq.response.MqConsumeTraceInfo;
import com.valsalin.framework.mq.response.MqTraceResponse;
import com.valsalin.framework.mq.response.SelectMqResponse;
import com.valsalin.framework.mq.util.MqProducerHelper;
import com.valsalin.framework.mq.util.OrderMqProducerHelper;
import com.valsalin.framework.mq.util.TaskNextTimeUtil;
import com.valsalin.framework.sequence.IdSequenceGenerator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@RequiredArgsConstructor
public class SendMqTaskBiz {

    private final SendMqTaskRepository sendMqTaskRepository;
    private final MqProducerHelper mqProducerHelper;
    private final OrderMqProducerHelper orderMqProducerHelper;
    private final RocketMqSdkWrapper rocketMqSdkWrapper;
    private final SendMqTaskConfig sendMqTaskConfig;
    private final IdSequenceGenerator idSequenceGenerator;

    /**
     * Parses the stored body as JSON and returns the message id the producer reports. ORDER_MQ
     * tasks, matched case-insensitively, go through the ordered producer with their sharding key;
     * all other types go through the plain one. Exceptions propagate, so the caller can record the
     * failure.
     */
    private String startSendMq(SendMqTaskInfo sendMqTaskInfo) throws SendMqException {
        String sendMsgId = "";
        JSONObject body = JSONObject.parseObject(sendMqTaskInfo.getMqBody());
        if (StringUtils.equalsIgnoreCase(sendMqTaskInfo.getMqType(), MqType.ORDER_MQ.getCode())) {
            sendMsgId = orderMqProducerHelper.sendOrderShardMsg(sendMqTaskInfo.getMqConfigName(), body, sendMqTaskInfo.getMqTopic(),
                    sendMqTaskInfo.getMqTag(), sendMqTaskInfo.getMqKey(), sendMqTaskInfo.getMqShardingKey());
        } else {
            sendMsgId = mqProducerHelper.sendMessage(sendMqTaskInfo.getMqConfigName(), body, sendMqTaskInfo.getMqTopic(),
                    sendMqTaskInfo.getMqTag(), sendMqTaskInfo.getMqKey());
        }

        return sendMsgId;
    }

    /**
     * 状态为：等待发送，发送MQ
     */
    public void startSendMqTask(int partitionKey, int pageSize) {
        List<SendMqTaskInfo> sendMqTaskInfoList = sendMqTaskRepository.selectNoSendMqTask(partitionKey, pageSize);

        // Each task is changed in place, and the whole list, successes and failures alike, is
        // written back once at the end.
        for (SendMqTaskInfo sendMqTaskInfo : sendMqTaskInfoList) {
            try {
                String sendMsgId = this.startSendMq(sendMqTaskInfo);
                sendMqTaskInfo.setSendMsgId(sendMsgId);
                sendMqTaskInfo.setSendDateTime(new Date());
                sendMqTaskInfo.setMqTaskStatus(MqTaskStatus.SEND_SUCCESS.getCode());
            } catch (Exception ex) {
                // A failure moves the task to SEND_FAILED; it is selected again once nextSendTime has come.
                log.error("SendMqTask.SendMq.Exception.TaskId={}", sendMqTaskInfo.getId(), ex);
                sendMqTaskInfo.setMqTaskStatus(MqTaskStatus.SEND_FAILED.getCode());
                String failedReason = ex.getMessage();
                // A 2500-character message keeps its first 2000 characters. A null message has
                // length 0 and is stored as null.
                if (StringUtils.length(failedReason) > 2000) {
                    failedReason = StringUtils.substring(failedReason, 0, 2000);
                }
                sendMqTaskInfo.setSendFailedReason(failedReason);

                // A null count counts as zero, so failures go 1, 2, 3 and so on. The count sets
                // the back-off through TaskNextTimeUtil and, through the query's ordering, ranks
                // often-failing tasks behind fresh ones.
                int failedTimes = (sendMqTaskInfo.getSendFailedTimes() == null ? 1 : sendMqTaskInfo.getSendFailedTimes() + 1);
                sendMqTaskInfo.setSendFailedTimes(failedTimes);
                sendMqTaskInfo.setNextSendTime(TaskNextTimeUtil.getFailedTaskNextRunTime(failedTimes));
            }
            // Set on both paths, so every task handled in this run carries a fresh update time.
            sendMqTaskInfo.setUpdateTime(new Date());
        }

        // Nothing is saved before this batch, so the table shows the old statuses until the whole
        // page has been processed.
        sendMqTaskRepository.updateBatchById(sendMqTaskInfoList);
    }

    /**
     * 任务状态为：已发送mq 定时检查MQ是否被消费
     */
    public void startCheckMqConsumeStatus(int partitionKey, int pageSize) {
        // The window ends at now shifted by the configured minutes, so -5 gives five minutes ago.
        // It starts three days before that end.
        Date endSendDateTime = DateUtils.addMinutes(new Date(), sendMqTaskConfig.getSendSuccessMqBeforeMinutes());
        //默认取 3天内的数据
        Date beginSendDateTime = DateUtils.addDays(endSendDateTime, -3);

        List<SendMqTaskInfo> sendMqTaskInfoList = sendMqTaskRepository.selectNoConsumedMqTask(partitionKey,
                beginSendDateTime, endSendDateTime, pageSize);

        // The first list holds partial objects carrying only an id and the fields this check
        // changes; the second holds new rows to insert.
        List<SendMqTaskInfo> updateSendTaskMqInfoList = new ArrayList<>();
        List<SendMqTaskInfo> resendTaskMqInfoList = new ArrayList<>();

        for (SendMqTaskInfo sendMqTaskInfo : sendMqTaskInfoList) {
            try {
                // Looks the message up by instance, topic and the message id saved when the task
                // was sent.
                SelectMqResponse selectMqResponse = rocketMqSdkWrapper.selectRocketMqByMessageId(sendMqTaskInfo.getMqInstanceId(),
                        sendMqTaskInfo.getMqTopic(), sendMqTaskInfo.getSendMsgId());

                if (selectMqResponse.isExist()) {
                    // The trace search covers the last four days, one day more than the task
                    // selection window.
                    Date beginDateTime = DateUtils.addDays(new Date(), -4);
                    Date endDateTime = new Date();

                    // The message was found, so the miss counter is reset to 0. Only consecutive
                    // misses can therefore trigger a resend.
                    SendMqTaskInfo updateSendTaskInfo = new SendMqTaskInfo();
                    updateSendTaskInfo.setId(sendMqTaskInfo.getId());
                    //检查MQ在服务器上不存在的次数
                    updateSendTaskInfo.setCheckMqNotAtInstanceTimes(0);

                    MqTraceResponse traceResponse = rocketMqSdkWrapper.selectRocketMqTrace(sendMqTaskInfo.getMqInstanceId(),
                            sendMqTaskInfo.getMqTopic(), sendMqTaskInfo.getSendMsgId(), beginDateTime, endDateTime);

                    // A task counts as consumed only when the trace call succeeds and returns at
                    // least one record. The first record supplies the time and client, and the
                    // record count becomes consumeTimes. Otherwise the status stays SEND_SUCCESS
                    // and the task is checked again while it is still inside the window.
                    if (traceResponse.isSuccess() && CollectionUtils.isNotEmpty(traceResponse.getConsumeTraceList())) {
                        MqConsumeTraceInfo traceInfo = traceResponse.getConsumeTraceList().get(0);

                        updateSendTaskInfo.setMqTaskStatus(MqTaskStatus.CONSUMED.getCode());
                        updateSendTaskInfo.setConsumeDateTime(traceInfo.getConsumeDateTime());
                        updateSendTaskInfo.setConsumeClientList(traceInfo.getConsumeClientIp());
                        updateSendTaskInfo.setConsumeTimes(traceResponse.getConsumeTraceList().size());
                    }

                    // Added even when not consumed, so the counter reset is saved.
                    updateSendTaskMqInfoList.add(updateSendTaskInfo);
                } else {
                    SendMqTaskInfo updateSendTaskInfo = new SendMqTaskInfo();
                    updateSendTaskInfo.setId(sendMqTaskInfo.getId());
                    //检查MQ在服务器上不存在的次数
                    int checkNotAtInstanceTimes = (sendMqTaskInfo.getCheckMqNotAtInstanceTimes() == null ? 1 : sendMqTaskInfo.getCheckMqNotAtInstanceTimes() + 1);
                    // The count goes from null to 1, or for example from 2 to 3.
                    updateSendTaskInfo.setCheckMqNotAtInstanceTimes(checkNotAtInstanceTimes);
                    updateSendTaskMqInfoList.add(updateSendTaskInfo);

                    //MQ任务连续 N次于服务器不存在，重新发送
                    if (checkNotAtInstanceTimes > sendMqTaskConfig.getCheckNotExistAtInstanceMaxTimesResend() && sendMqTaskConfig.isEnableMqNotExistResend()) {
                        // The count must be greater than the limit: with a limit of 3, the fourth
                        // consecutive miss triggers a resend, and only when resend is enabled.
                        SendMqTaskInfo resendTaskInfo = this.buildResendMqTaskInfo(sendMqTaskInfo);
                        resendTaskMqInfoList.add(resendTaskInfo);
                        // The original leaves SEND_SUCCESS, so later runs do not copy it again.
                        updateSendTaskInfo.setMqTaskStatus(MqTaskStatus.RESENT.getCode());
                    }
                }
            } catch (Exception ex) {
                // A failure on one task is logged and the loop moves on. Anything already added to
                // the lists for that task is still saved.
                log.error("startSelectMqConsumeStatus.Detail.Exception", ex);
            }
        }

        // Updates run before the inserts of resend copies.
        sendMqTaskRepository.updateBatchById(updateSendTaskMqInfoList);
        sendMqTaskRepository.saveBatch(resendTaskMqInfoList);
    }

    @NotNull
    private SendMqTaskInfo buildResendMqTaskInfo(SendMqTaskInfo sendMqTaskInfo) {
        SendMqTaskInfo resendTaskInfo = new SendMqTaskInfo();
        // A fresh id makes the copy a separate row; the caller marks the original RESENT.
        resendTaskInfo.setId(idSequenceGenerator.generateId(SendMqTaskInfo.class));

        // WAIT_SEND, a nextSendTime of now and zero failures let selectNoSendMqTask pick the copy
        // like a new task. Message id, send and consume fields and the miss counter are not
        // copied, so they start empty.
        resendTaskInfo.setMqTaskStatus(MqTaskStatus.WAIT_SEND.getCode());
        resendTaskInfo.setSourceBillId(sendMqTaskInfo.getSourceBillId());
        resendTaskInfo.setSourceBillCode(sendMqTaskInfo.getSourceBillCode());

        resendTaskInfo.setMqConfigName(sendMqTaskInfo.getMqConfigName());
        resendTaskInfo.setMqBody(sendMqTaskInfo.getMqBody());

        resendTaskInfo.setMqKey(sendMqTaskInfo.getMqKey());
        resendTaskInfo.setMqInstanceId(sendMqTaskInfo.getMqInstanceId());

        resendTaskInfo.setMqPartitionKey(sendMqTaskInfo.getMqPartitionKey());
        resendTaskInfo.setMqType(sendMqTaskInfo.getMqType());
        resendTaskInfo.setMqTopic(sendMqTaskInfo.getMqTopic());
        resendTaskInfo.setMqTag(sendMqTaskInfo.getMqTag());
        resendTaskInfo.setMqShardingKey(sendMqTaskInfo.getMqShardingKey());

        // The remark records the original id, linking the copy back to its source row.
        resendTaskInfo.setRemarks("检查MQ不存在服务器上，重新发送MQ。原Id=" + sendMqTaskInfo.getId());

        resendTaskInfo.setNextSendTime(new Date());
        resendTaskInfo.setSendFailedTimes(0);

        resendTaskInfo.setCreateTime(new Date());
        // Creator and updater are set to the fixed system user id 1.
        resendTaskInfo.setCreateUserId(1L);
        resendTaskInfo.setCreateUserName("系统管理员");

        resendTaskInfo.setUpdateTime(new Date());
        resendTaskInfo.setUpdateUserId(1L);
        resendTaskInfo.setUpdateUserName("系统管理员");
        resendTaskInfo.setIsDelete(0);

        return resendTaskInfo;
    }

}
