/*
 * Two XXL-Job handlers that read an optional JSON job parameter, pass the partition key and page
 * size to the MQ task service, and report the outcome back to the scheduler. One job drives
 * sending of pending MQ tasks and the other checks their consumption status. Both use the same
 * parameter parsing and error handling.
 */
package com.valsalin.framework.mq.task;

import com.alibaba.fastjson.JSONObject;
import com.valsalin.framework.mq.services.SendMqTaskBiz;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * 启动重试发送定时任务
 *
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class SendMqTaskRunner {

    private final SendMqTaskBiz sendMqTaskBiz;

    /**
     * 1.扫描发送MQ定时任务
     */
    @XxlJob("startSendMqTask")
    public void startSendMqTask() {
        try {
            //参数（分页大小，分区key）
            String param = XxlJobHelper.getJobParam();
            // Defaults apply when the parameter is empty or leaves out a key. For example,
            // {"pageSize":50} gives pageSize 50 and partitionKey 0.
            int pageSize = 200, partitionKey = 0;
            if (StringUtils.isNotEmpty(param)) {
                // Malformed JSON throws here, and the catch reports the run as failed.
                JSONObject paramJson = JSONObject.parseObject(param);
                if (paramJson.containsKey("pageSize")) {
                    pageSize = paramJson.getIntValue("pageSize");
                }
                if (paramJson.containsKey("partitionKey")) {
                    partitionKey = paramJson.getIntValue("partitionKey");
                }
            }
            sendMqTaskBiz.startSendMqTask(partitionKey, pageSize);
            // Reached only if the service call returns without throwing. Any exception instead
            // marks the run failed with the exception's message.
            XxlJobHelper.handleSuccess("success");
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("startSendMqTask.exception", e);
            }
            XxlJobHelper.handleFail(e.getMessage());
        }
    }

    /**
     * 2.检查MQ消费状态定时任务
     */
    @XxlJob("startCheckMqConsumeStatusTask")
    public void startCheckMqConsumeStatusTask() {
        try {
            //参数（分页大小，分区key）
            String param = XxlJobHelper.getJobParam();
            // Parsing and defaults match the send job, so one parameter format configures both
            // jobs.
            int pageSize = 200, partitionKey = 0;
            if (StringUtils.isNotEmpty(param)) {
                JSONObject paramJson = JSONObject.parseObject(param);
                if (paramJson.containsKey("pageSize")) {
                    pageSize = paramJson.getIntValue("pageSize");
                }
                if (paramJson.containsKey("partitionKey")) {
                    partitionKey = paramJson.getIntValue("partitionKey");
                }
            }
            sendMqTaskBiz.startCheckMqConsumeStatus(partitionKey, pageSize);
            XxlJobHelper.handleSuccess("success");
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("startSendMqTask.exception", e);
            }
            XxlJobHelper.handleFail(e.getMessage());
        }
    }
}
