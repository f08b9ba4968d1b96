/*
 * Turns an ONS trace-query result into an MqTraceResponse holding one producer record and a
 * numbered list of consumer deliveries. A trace status of working means the query is still
 * running, so the response is marked unsuccessful with a retry message and carries no trace data.
 * Otherwise each trace map that has sub entries overwrites the single producer record, so the last
 * such map wins. Every client entry beneath those sub entries becomes a consume record, indexed
 * from 1 across the whole result. A missing body or trace data counts as success and yields an
 * empty producer record and an empty list.
 */
package com.valsalin.framework.mq.response;

import com.aliyun.ons20190214.models.OnsTraceGetResultResponse;
import com.aliyun.ons20190214.models.OnsTraceGetResultResponseBody;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class MqTraceConverter {

    public static MqTraceResponse convertMqConsumeTraceInfo(OnsTraceGetResultResponse getResultResponse) {
        MqTraceResponse traceResponse = new MqTraceResponse();
        List<MqConsumeTraceInfo> traceInfoList = new ArrayList<>();

        MqProduceTraceInfo produceTraceInfo = new MqProduceTraceInfo();

        // Running 1-based position shared by all consume records across all trace maps; with two
        // clients under the first map and one under the second, they get 1, 2 and 3.
        int index = 1;

        /**
         * 响应中状态status为working表示查询正在进行中，这时需要结合请求id（traceQueryId）调用MQ Rest API OnsTraceGetResult 来获取查询结果；
         * 响应中status为finish表示查询已经结束，这时在响应body将会返回查询到的轨迹信息traceMapDo。
         */
        boolean getSuccess = getResultResponse.getBody() == null || getResultResponse.getBody().getTraceData() == null
                || !StringUtils.equalsIgnoreCase(getResultResponse.getBody().getTraceData().status, "working");
        traceResponse.setSuccess(getSuccess);

        if (!getSuccess) {
            traceResponse.setMessage("获取Mq消费轨迹状态正在执行，请稍候10ms后再试！");
            return traceResponse;
        }

        // Repeats the null checks because the success flag is also true when body or trace data is
        // null, and that case must fall through to an empty result.
        if (getResultResponse.getBody() != null && getResultResponse.getBody().getTraceData() != null) {
            OnsTraceGetResultResponseBody.OnsTraceGetResultResponseBodyTraceDataTraceList traceDataTraceList = getResultResponse.getBody().getTraceData().getTraceList();
            if (traceDataTraceList != null && CollectionUtils.isNotEmpty(traceDataTraceList.getTraceMapDo())) {

                for (OnsTraceGetResultResponseBody.OnsTraceGetResultResponseBodyTraceDataTraceListTraceMapDo traceMapDo : traceDataTraceList.getTraceMapDo()) {

                    if (traceMapDo.getSubList() == null || CollectionUtils.isEmpty(traceMapDo.getSubList().getSubMapDo())) {
                        continue;
                    }
                    //生产信息
                    produceTraceInfo.setBornHostInfo(traceMapDo.getBornHost());
                    produceTraceInfo.setProduceDateTime(new Date(traceMapDo.getPubTime()));
                    produceTraceInfo.setCostTime(traceMapDo.getCostTime().intValue());
                    // valueOf needs the status string to match a constant name exactly, case
                    // included, or it throws IllegalArgumentException.
                    produceTraceInfo.setProduceStatus(MqProduceStatus.valueOf(traceMapDo.getStatus()));

                    for (OnsTraceGetResultResponseBody.OnsTraceGetResultResponseBodyTraceDataTraceListTraceMapDoSubListSubMapDo subMapDo : traceMapDo.getSubList().getSubMapDo()) {
                        if (subMapDo.getClientList() == null || CollectionUtils.isEmpty(subMapDo.getClientList().getSubClientInfoDo())) {
                            continue;
                        }
                        //解析消费客户端
                        for (OnsTraceGetResultResponseBody.OnsTraceGetResultResponseBodyTraceDataTraceListTraceMapDoSubListSubMapDoClientListSubClientInfoDo clientInfo : subMapDo.getClientList().getSubClientInfoDo()) {
                            MqConsumeTraceInfo consumeTraceInfo = new MqConsumeTraceInfo();
                            consumeTraceInfo.setCostTime(clientInfo.getCostTime().intValue());
                            consumeTraceInfo.setConsumeClientIp(clientInfo.getClientHost());
                            consumeTraceInfo.setConsumeDateTime(new Date(clientInfo.getSubTime()));
                            consumeTraceInfo.setIndex(index);
                            // The same exact-name rule applies to consume statuses against
                            // MqConsumeStatus.
                            consumeTraceInfo.setConsumeStatus(MqConsumeStatus.valueOf(clientInfo.getStatus()));

                            index++;

                            traceInfoList.add(consumeTraceInfo);
                        }
                    }
                }
            }
        }

        traceResponse.setProduceTraceInfo(produceTraceInfo);
        traceResponse.setConsumeTraceList(traceInfoList);
        return traceResponse;
    }
}
