/*
 * Adapts the Aliyun ONS management API client to the framework's RocketMQ service interface. It
 * covers message lookup by id or key, consumption traces, dead-letter listing and resend, and
 * consumer group online status. Each method gets a fresh client from the injected builder, fills
 * an ONS request from its arguments, and maps the SDK response to the framework's response types,
 * mostly through the converter classes. Most failures are caught and reported as a message on the
 * returned object, though the single-argument trace method lets exceptions propagate and the group
 * status method returns null. Tracing is a two-step protocol: a query by message id yields a query
 * id, which is then polled for the result.
 */
package com.valsalin.framework.mq.impl.aliyun;

import com.alibaba.fastjson.JSON;
import com.aliyun.ons20190214.Client;
import com.aliyun.ons20190214.models.OnsDLQMessagePageQueryByGroupIdRequest;
import com.aliyun.ons20190214.models.OnsDLQMessagePageQueryByGroupIdResponse;
import com.aliyun.ons20190214.models.OnsDLQMessagePageQueryByGroupIdResponseBody;
import com.aliyun.ons20190214.models.OnsDLQMessageResendByIdRequest;
import com.aliyun.ons20190214.models.OnsDLQMessageResendByIdResponse;
import com.aliyun.ons20190214.models.OnsGroupSubDetailRequest;
import com.aliyun.ons20190214.models.OnsGroupSubDetailResponse;
import com.aliyun.ons20190214.models.OnsGroupSubDetailResponseBody;
import com.aliyun.ons20190214.models.OnsMessageGetByKeyRequest;
import com.aliyun.ons20190214.models.OnsMessageGetByKeyResponse;
import com.aliyun.ons20190214.models.OnsMessageGetByKeyResponseBody;
import com.aliyun.ons20190214.models.OnsMessageGetByMsgIdRequest;
import com.aliyun.ons20190214.models.OnsMessageGetByMsgIdResponse;
import com.aliyun.ons20190214.models.OnsTraceGetResultRequest;
import com.aliyun.ons20190214.models.OnsTraceGetResultResponse;
import com.aliyun.ons20190214.models.OnsTraceQueryByMsgIdRequest;
import com.aliyun.ons20190214.models.OnsTraceQueryByMsgIdResponse;
import com.aliyun.tea.TeaException;
import com.aliyun.teautil.models.RuntimeOptions;
import com.valsalin.framework.mq.IValsaLinRocketMqService;
import com.valsalin.framework.mq.ValsaLinRocketMqType;
import com.valsalin.framework.mq.response.DeadMqMessage;
import com.valsalin.framework.mq.response.DeadMqMessageConverter;
import com.valsalin.framework.mq.response.MqGroupOnlineResponse;
import com.valsalin.framework.mq.response.MqMessageInfo;
import com.valsalin.framework.mq.response.MqMessageInfoConverter;
import com.valsalin.framework.mq.response.MqTraceConverter;
import com.valsalin.framework.mq.response.MqTraceResponse;
import com.valsalin.framework.mq.response.ResendMqResponse;
import com.valsalin.framework.mq.response.SelectDeadMqResponse;
import com.valsalin.framework.mq.response.SelectMqResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @Description 阿里云
 */
@Component
@ValsaLinRocketMqType(code = "aliyun", desc = "阿里云RocketMQ")
@RequiredArgsConstructor
public class AliyunRocketMqServiceImpl implements IValsaLinRocketMqService {
    /**
     * Used for error logging and, only when debug is enabled, for full JSON dumps of SDK requests
     * and responses.
     */
    private final static Logger log = LoggerFactory.getLogger(AliyunRocketMqServiceImpl.class);

    /**
     * Filled by the Lombok-generated constructor; every method calls buildOnsClient on it at the
     * start of each call, so no client instance is kept between calls.
     */
    private final AliyunRockMqClientBuilder mqClientBuilder;

    /**
     * Looks up a single message by instance, topic and message id, so the returned list holds at
     * most one entry. A missing body or data returns an empty list with a message naming the id,
     * and SDK errors are turned into a message rather than thrown.
     */
    @Override
    public SelectMqResponse selectRocketMqByMessageId(String mqInstanceId, String topic, String messageId) throws Exception {
        SelectMqResponse selectMqResponse = new SelectMqResponse();
        // FALSE is the default so every early return and every catch path reports not found unless
        // the success path below overrides it.
        selectMqResponse.setExist(Boolean.FALSE);
        List<MqMessageInfo> messageInfoList = new ArrayList<>();
        com.aliyun.ons20190214.Client onsClient = mqClientBuilder.buildOnsClient();
        OnsMessageGetByMsgIdRequest getRequest = new OnsMessageGetByMsgIdRequest();
        getRequest.setInstanceId(mqInstanceId);
        getRequest.setTopic(topic);
        getRequest.setMsgId(messageId);

        try {
            OnsMessageGetByMsgIdResponse response = onsClient.onsMessageGetByMsgId(getRequest);
            // A response without a body or data means no such message, not an error, so it returns
            // normally with an empty list.
            if (response.getBody() == null || response.getBody().getData() == null) {
                selectMqResponse.setMessage(messageId + ": Response.Body.Data Null");
                selectMqResponse.setMessageInfoList(messageInfoList);
                return selectMqResponse;
            }
            selectMqResponse.setExist(Boolean.TRUE);
            // Only the single data object is converted, which is why the list can never grow
            // beyond one element here.
            MqMessageInfo msgInfo = MqMessageInfoConverter.convertMqMessage(response.getBody().getData());
            messageInfoList.add(msgInfo);
            selectMqResponse.setMessageInfoList(messageInfoList);
            return selectMqResponse;
        } catch (TeaException ex) {
            selectMqResponse.setExist(Boolean.FALSE);
            selectMqResponse.setMessage(ex.getMessage());
        } catch (Exception ex) {
            log.error("selectRocketMqByMessageKey.Error", ex);
            selectMqResponse.setMessage(ex.getMessage());
        }
        // Reached only from the two catch blocks, since both paths inside the try return directly.
        return selectMqResponse;
    }

    /**
     * Same flow as the lookup by id, except that a key can match several messages, and each match
     * becomes one MqMessageInfo in the order the SDK lists them. For example, a key shared by
     * three messages yields a three-element list with Exist TRUE.
     */
    @Override
    public SelectMqResponse selectRocketMqByMessageKey(String mqInstanceId, String topic, String messageKey) throws Exception {
        SelectMqResponse selectMqResponse = new SelectMqResponse();
        selectMqResponse.setExist(Boolean.FALSE);
        List<MqMessageInfo> messageInfoList = new ArrayList<>();
        com.aliyun.ons20190214.Client onsClient = mqClientBuilder.buildOnsClient();
        OnsMessageGetByKeyRequest onsMessageGetByKeyRequest = new OnsMessageGetByKeyRequest();
        onsMessageGetByKeyRequest.setInstanceId(mqInstanceId);
        onsMessageGetByKeyRequest.setTopic(topic);
        onsMessageGetByKeyRequest.setKey(messageKey);

        try {
            OnsMessageGetByKeyResponse response = onsClient.onsMessageGetByKey(onsMessageGetByKeyRequest);
            if (response.getBody() == null || response.getBody().getData() == null) {
                selectMqResponse.setMessage(messageKey + ": Response.Body.Data Null");
                selectMqResponse.setMessageInfoList(messageInfoList);
                return selectMqResponse;
            }
            // Data can be present while its message list is empty; that case is also reported as
            // not found, with a message distinct from the null-data case so the two can be told
            // apart.
            if (CollectionUtils.isEmpty(response.getBody().getData().getOnsRestMessageDo())) {
                selectMqResponse.setMessage(messageKey + ": Response.Body.Data.MessageDoList.Empty");
                selectMqResponse.setMessageInfoList(messageInfoList);
                return selectMqResponse;
            }
            selectMqResponse.setExist(Boolean.TRUE);
            // Exist is already TRUE before conversion; if a converter call throws, the catch block
            // sets only the message and leaves Exist TRUE.
            for (OnsMessageGetByKeyResponseBody.OnsMessageGetByKeyResponseBodyDataOnsRestMessageDo messageDo : response.getBody().getData().getOnsRestMessageDo()) {
                MqMessageInfo msgInfo = MqMessageInfoConverter.convertMqMessage(messageDo);
                messageInfoList.add(msgInfo);
            }
            selectMqResponse.setMessageInfoList(messageInfoList);
            return selectMqResponse;
        } catch (TeaException ex) {
            selectMqResponse.setExist(Boolean.FALSE);
            selectMqResponse.setMessage(ex.getMessage());
        } catch (Exception ex) {
            log.error("selectRocketMqByMessageKey.Error", ex);
            selectMqResponse.setMessage(ex.getMessage());
        }
        return selectMqResponse;
    }

    /**
     * Second half of the trace protocol on its own, for a query id returned by the five-argument
     * method after its polling gave up. It makes a single call with no polling, and SDK exceptions
     * are not caught here.
     */
    @Override
    public MqTraceResponse selectRocketMqTrace(String traceQueryId) throws Exception {
        com.aliyun.ons20190214.Client onsClient = mqClientBuilder.buildOnsClient();
        OnsTraceGetResultRequest getResultRequest = new OnsTraceGetResultRequest();
        getResultRequest.setQueryId(traceQueryId);
        OnsTraceGetResultResponse getResultResponse = onsClient.onsTraceGetResult(getResultRequest);
        return MqTraceConverter.convertMqConsumeTraceInfo(getResultResponse);
    }

    /**
     * Starts a trace query for one message over a time window, then polls onsTraceGetResult up to
     * five times, 10 ms apart, until the status is no longer "working". On success the converted
     * trace is returned; otherwise the query id is returned for a later retry through the
     * single-argument overload.
     */
    @Override
    public MqTraceResponse selectRocketMqTrace(String mqInstanceId, String topic, String messageId, Date beginTime, Date endTime) throws Exception {
        com.aliyun.ons20190214.Client onsClient = mqClientBuilder.buildOnsClient();
        // Response
        MqTraceResponse mqConsumeTraceResponse = new MqTraceResponse();
        // 调用消息轨迹端口
        OnsTraceQueryByMsgIdRequest traceRequest = new OnsTraceQueryByMsgIdRequest();
        traceRequest.setInstanceId(mqInstanceId);
        traceRequest.setTopic(topic);
        traceRequest.setMsgId(messageId);
        // Both bounds are sent as epoch milliseconds; a null date throws here, before the try
        // block, so it reaches the caller as an exception.
        traceRequest.setBeginTime(beginTime.getTime());
        traceRequest.setEndTime(endTime.getTime());
        try {
            OnsTraceQueryByMsgIdResponse response = onsClient.onsTraceQueryByMsgId(traceRequest);
            // The isDebugEnabled guard avoids serializing the response and formatting both dates
            // when debug logging is off.
            if (log.isDebugEnabled()) {
                log.debug("selectRocketMqTrace.MqInstanceId={};Topic={};MessageId={};BeginTime={};EndTime={};TraceQueryByMsgIdResponse={}",
                        mqInstanceId, topic, messageId, FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format(beginTime),
                        FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format(endTime), JSON.toJSONString(response));
            }
            // TraceQueryId
            String traceQueryId = response.getBody().getQueryId();
            // 是否成功获取消费轨迹
            boolean getSuccess = Boolean.FALSE;
            // Counts completed polls; the loop stops at five, or earlier once a result is ready.
            int queryTimes = 0;
            // 轮询5次
            while (queryTimes < 5) {
                // 根据TraceQueryId获取消息追踪信息
                OnsTraceGetResultRequest getResultRequest = new OnsTraceGetResultRequest();
                getResultRequest.setQueryId(traceQueryId);
                OnsTraceGetResultResponse getResultResponse = onsClient.onsTraceGetResult(getResultRequest);
                if (log.isDebugEnabled()) {
                    log.debug("selectRocketMqTrace.MqInstanceId={};Topic={};MessageId={};BeginTime={};EndTime={};TraceGetResultResponse={}",
                            mqInstanceId, topic, messageId, FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format(beginTime),
                            FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format(endTime), JSON.toJSONString(getResultResponse));
                }
                // Any status other than "working", compared case-insensitively and including a
                // null status, ends polling and is treated as a finished result.
                if (!StringUtils.equalsIgnoreCase(getResultResponse.getBody().getTraceData().status, "working")) {
                    // 获取结果
                    getSuccess = Boolean.TRUE;
                    // Replaces the empty response created above, so on success every field comes
                    // from the converter before the flags are set below.
                    mqConsumeTraceResponse = MqTraceConverter.convertMqConsumeTraceInfo(getResultResponse);
                    break;
                }
                // Example: if all five polls return "working", queryTimes goes from 1 to 5, the
                // loop exits after five 10 ms sleeps, and getSuccess stays false.
                queryTimes++;
                Thread.sleep(10L);
            }

            // 查询失败，RETURN TraceQueryId，请使用QueryId使用接口(onsTraceGetResult)查询
            if (getSuccess) {
                mqConsumeTraceResponse.setSuccess(true);
                mqConsumeTraceResponse.setMessage("获取MQ消费轨迹成功！");
                return mqConsumeTraceResponse;
            }
            // Only the polling-gave-up path sets the query id, so callers can tell a pending trace
            // from a finished or failed one.
            mqConsumeTraceResponse.setTraceQueryId(traceQueryId);
            mqConsumeTraceResponse.setMessage("获取MQ消费轨迹获取5次一直处于Working中，请稍候使用TraceQueryId进行再次获取");
            return mqConsumeTraceResponse;
        } catch (Exception ex) {
            log.error("selectRocketMqTrace.Error", ex);
            String errorMsg = String.format("获取MQ消费轨迹失败，异常原因=%s", ex.getMessage());
            mqConsumeTraceResponse.setMessage(errorMsg);
            return mqConsumeTraceResponse;
        }
    }

    /**
     * Gathers all dead-letter messages of a group within the window, fetching pages of 50. The
     * first page is requested without a task id; its MaxPageCount sets how many pages to read and
     * its TaskId goes with every later page. Example: MaxPageCount 3 means pages 2 and 3 are also
     * fetched, for up to 150 messages.
     */
    @Override
    public SelectDeadMqResponse selectRocketMqDeadMq(String mqInstanceId, String topic, String mqGroupId, Date beginDate, Date endDate) throws Exception {
        com.aliyun.ons20190214.Client onsClient = mqClientBuilder.buildOnsClient();
        // Response
        SelectDeadMqResponse selectDeadMqResponse = new SelectDeadMqResponse();
        List<DeadMqMessage> deadMqMessageList = new ArrayList<>();
        // 当前页
        int currentPage = 1;
        // 默认每页50
        int defaultPageSize = 50;
        // 分页总页数
        Long totalPageNumber = 1L;
        // 查询死信请求
        OnsDLQMessagePageQueryByGroupIdRequest dlqRequest = new OnsDLQMessagePageQueryByGroupIdRequest();
        dlqRequest.setBeginTime(beginDate.getTime());
        dlqRequest.setEndTime(endDate.getTime());
        dlqRequest.setInstanceId(mqInstanceId);
        dlqRequest.setCurrentPage(currentPage);
        dlqRequest.setPageSize(defaultPageSize);
        dlqRequest.setGroupId(mqGroupId);
        // Stays false unless the whole paging run finishes without an exception.
        selectDeadMqResponse.setSuccess(false);

        try {
            OnsDLQMessagePageQueryByGroupIdResponse dlqResponse = onsClient.onsDLQMessagePageQueryByGroupId(dlqRequest);
            if (log.isDebugEnabled()) {
                log.debug("selectRocketMqDeadMq.InstanceId={};GroupId={};CurrentPage={};Response={}", mqInstanceId, mqGroupId, currentPage, JSON.toJSONString(dlqResponse));
            }
            // If any layer of the first response is null, no messages are added, yet the call
            // still reports success with an empty list.
            if (dlqResponse != null && dlqResponse.getBody() != null && dlqResponse.getBody().getMsgFoundDo() != null) {
                for (OnsDLQMessagePageQueryByGroupIdResponseBody.OnsDLQMessagePageQueryByGroupIdResponseBodyMsgFoundDoMsgFoundListOnsRestMessageDo restMessageDo : dlqResponse.getBody().getMsgFoundDo().getMsgFoundList().getOnsRestMessageDo()) {
                    DeadMqMessage deadMqMessage = DeadMqMessageConverter.convertDeadMqMessage(restMessageDo);
                    deadMqMessageList.add(deadMqMessage);
                }
                if (dlqResponse.getBody().getMsgFoundDo().getMaxPageCount() != null) {
                    totalPageNumber = dlqResponse.getBody().getMsgFoundDo().getMaxPageCount();
                    selectDeadMqResponse.setTotalMqPageNumber(totalPageNumber);
                }
                // currentPage is incremented before each request, so pages 2 through
                // totalPageNumber are fetched in order.
                while (currentPage < totalPageNumber) {
                    // The task id is re-read from the latest page's response on each pass, not
                    // only from the first page.
                    String taskId = dlqResponse.getBody().getMsgFoundDo().getTaskId();
                    currentPage++;
                    // A new request is built for each page, repeating the window, instance, group
                    // and page size, and adding the page number and task id.
                    dlqRequest = new OnsDLQMessagePageQueryByGroupIdRequest();
                    dlqRequest.setBeginTime(beginDate.getTime());
                    dlqRequest.setEndTime(endDate.getTime());
                    dlqRequest.setInstanceId(mqInstanceId);
                    dlqRequest.setCurrentPage(currentPage);
                    dlqRequest.setPageSize(defaultPageSize);
                    dlqRequest.setGroupId(mqGroupId);
                    dlqRequest.setTaskId(taskId);

                    // 调用分页查询
                    dlqResponse = onsClient.onsDLQMessagePageQueryByGroupId(dlqRequest);
                    if (log.isDebugEnabled()) {
                        log.debug("selectRocketMqDeadMq.InstanceId={};GroupId={};CurrentPage={};Response={}", mqInstanceId, mqGroupId, currentPage, JSON.toJSONString(dlqResponse));
                    }
                    // A page with a missing body ends paging early; messages from earlier pages
                    // are kept and the call still reports success.
                    if (dlqResponse == null || dlqResponse.getBody() == null || dlqResponse.getBody().getMsgFoundDo() == null) {
                        break;
                    }
                    for (OnsDLQMessagePageQueryByGroupIdResponseBody.OnsDLQMessagePageQueryByGroupIdResponseBodyMsgFoundDoMsgFoundListOnsRestMessageDo restMessageDo : dlqResponse.getBody().getMsgFoundDo().getMsgFoundList().getOnsRestMessageDo()) {
                        DeadMqMessage deadMqMessage = DeadMqMessageConverter.convertDeadMqMessage(restMessageDo);
                        deadMqMessageList.add(deadMqMessage);
                    }
                }
            }
            selectDeadMqResponse.setSuccess(true);
            selectDeadMqResponse.setMessage("获取Mq死信队列成功！");
        } catch (Exception ex) {
            log.error("selectRocketMqDeadMq.Error", ex);
            String errorMsg = String.format("获取MQ消费轨迹失败，异常原因=%s", ex.getMessage());
            selectDeadMqResponse.setMessage(errorMsg);
        }
        // Set after the try and catch, so the list is present on both the success and the failure
        // path.
        selectDeadMqResponse.setDeadMqList(deadMqMessageList);
        return selectDeadMqResponse;
    }


    /**
     * Resends one dead-letter message by id for a group and instance. Success is set whenever the
     * SDK call returns without an exception; the content of the SDK response is only logged at
     * debug level.
     */
    @Override
    public ResendMqResponse resendDeadMq(String mqInstanceId, String topic, String mqGroupId, String msgId) throws Exception {
        com.aliyun.ons20190214.Client onsClient = mqClientBuilder.buildOnsClient();
        // 返回值
        ResendMqResponse response = new ResendMqResponse();
        // 请求值
        OnsDLQMessageResendByIdRequest resendByIdRequest = new OnsDLQMessageResendByIdRequest();
        resendByIdRequest.setGroupId(mqGroupId);
        resendByIdRequest.setInstanceId(mqInstanceId);
        resendByIdRequest.setMsgId(msgId);
        try {
            OnsDLQMessageResendByIdResponse resendResponse = onsClient.onsDLQMessageResendById(resendByIdRequest);
            if (log.isDebugEnabled()) {
                log.debug("resendDeadMq.InstanceId={};GroupId={};MessageId={}.Response={}", mqInstanceId, mqGroupId, msgId, JSON.toJSONString(resendResponse));
            }
            response.setSuccess(true);
            response.setMessage("重发死信MQ成功！");
        } catch (Exception ex) {
            log.error("selectRocketMqDeadMq.Error", ex);
            String errorMsg = String.format("获取MQ消费轨迹失败，异常原因=%s", ex.getMessage());
            response.setMessage(errorMsg);
        }
        System.out.println(JSON.toJSONString(response));
        return response;
    }


    /**
     * Reports whether a consumer group is online, its group id, and one string per subscription
     * entry. It returns null both when the response lacks a body or data and on any exception, so
     * callers must check for null.
     */
    @Override
    public MqGroupOnlineResponse getMqGroupOnlineInfo(String mqInstanceId, String mqGroupId) throws Exception {
        com.aliyun.ons20190214.Client clientV4 = mqClientBuilder.buildOnsClient();
        OnsGroupSubDetailRequest onsGroupSubDetailRequest = new OnsGroupSubDetailRequest();
        try {
            // The SDK setters return the request itself, so these reassignments keep the same
            // object.
            onsGroupSubDetailRequest = onsGroupSubDetailRequest.setGroupId(mqGroupId);
            onsGroupSubDetailRequest = onsGroupSubDetailRequest.setInstanceId(mqInstanceId);
            // A fresh default RuntimeOptions is passed along with the request to the WithOptions
            // variant of the call.
            RuntimeOptions runtime = new RuntimeOptions();
            OnsGroupSubDetailResponse detailResponse = clientV4.onsGroupSubDetailWithOptions(onsGroupSubDetailRequest, runtime);

            if (detailResponse.getBody() == null || detailResponse.getBody().getData() == null) {
                return null;
            }
            OnsGroupSubDetailResponseBody.OnsGroupSubDetailResponseBodyData bodyData = detailResponse.getBody().getData();
            MqGroupOnlineResponse onlineResponse = new MqGroupOnlineResponse();
            onlineResponse.setOnline(bodyData.getOnline());
            onlineResponse.setGroupId(bodyData.getGroupId());
            // The subscription list is collected into onlineIpList only when it is non-empty;
            // otherwise onlineIpList is not set by this method.
            if (CollectionUtils.isNotEmpty(bodyData.getSubscriptionDataList().getSubscriptionDataList())) {
                List<String> onlineIpList = new ArrayList<>();
                for (OnsGroupSubDetailResponseBody.OnsGroupSubDetailResponseBodyDataSubscriptionDataListSubscriptionDataList subscriptionDataList : bodyData.getSubscriptionDataList().getSubscriptionDataList()) {
                    onlineIpList.add(subscriptionDataList.getSubString());
                }
                onlineResponse.setOnlineIpList(onlineIpList);
            }
            return onlineResponse;
        } catch (Exception ex) {
            log.error("getMqGroupOnlineInfo.error", ex);
            return null;
        }
    }
}
