// Stands in for the cloud RocketMQ management APIs: Aliyun ONS (ons20190214, query Action=Ons...) and Tencent TDMQ
// (tdmq 2020-02-17, header X-TC-Action), answered on the shared HTTPS stand-in from the in-process broker's real state.
package com.valsalin.stubs.mq;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.stubs.https.StubHttpsServer;
import com.valsalin.stubs.https.StubRequest;
import com.valsalin.stubs.https.StubResponse;
import jakarta.annotation.PostConstruct;
import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.rocketmq.client.trace.TraceContext;
import org.apache.rocketmq.common.MixAll;
import org.apache.rocketmq.common.message.MessageConst;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.remoting.protocol.body.Connection;
import org.apache.rocketmq.remoting.protocol.body.ConsumerConnection;
import org.apache.rocketmq.remoting.protocol.heartbeat.SubscriptionData;
import org.springframework.stereotype.Component;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Trace queries (ONS QueryId) and dead-letter page queries (ONS TaskId) are kept in memory; all else is read from
 * the broker through {@link RocketMqBrokerReader}. Signatures are not checked.
 */
@Component
@RequiredArgsConstructor
public class MqManagementStub {

    private static final FastDateFormat TDMQ_TIME = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    private static final FastDateFormat TDMQ_REPLY_TIME = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss,SSS");

    private final StubHttpsServer httpsServer;
    private final RocketMqBrokerReader reader;

    /** ONS trace query id → [topic, msgId]. */
    private final Map<String, String[]> traceQueries = new ConcurrentHashMap<>();
    /** ONS dead-letter task id → the messages found by its first page. */
    private final Map<String, List<MessageExt>> dlqTasks = new ConcurrentHashMap<>();

    @PostConstruct
    public void register() {
        httpsServer.route(r -> StringUtils.startsWith(param(r, "Action"), "Ons"), this::ons);
        httpsServer.route(r -> "2020-02-17".equals(r.header("X-TC-Version")) && r.header("X-TC-Action") != null, this::tdmq);
    }

    private static String param(StubRequest request, String name) {
        String value = request.query(name);
        if (value == null && "POST".equals(request.getMethod())) {
            value = request.bodyForm().get(name);
        }
        return value;
    }

    // ------------------------------------------------------------------ ONS

    private StubResponse ons(StubRequest request) {
        Function<String, String> p = name -> param(request, name);
        JSONObject reply = new JSONObject(true);
        reply.put("RequestId", UUID.randomUUID().toString());
        switch (p.apply("Action")) {
            case "OnsMessageGetByMsgId" -> {
                MessageExt message = reader.findMessage(p.apply("Topic"), p.apply("MsgId"));
                if (message != null) {
                    reply.put("Data", onsMessage(message));
                }
            }
            case "OnsMessageGetByKey" -> {
                JSONArray items = new JSONArray();
                reader.findByKey(p.apply("Topic"), p.apply("Key"), 0, Long.MAX_VALUE).forEach(m -> items.add(onsMessage(m)));
                reply.put("Data", new JSONObject().fluentPut("OnsRestMessageDo", items));
            }
            case "OnsTraceQueryByMsgId" -> {
                String queryId = UUID.randomUUID().toString();
                traceQueries.put(queryId, new String[]{p.apply("Topic"), p.apply("MsgId")});
                reply.put("QueryId", queryId);
            }
            case "OnsTraceGetResult" -> {
                String[] query = traceQueries.get(p.apply("QueryId"));
                if (query == null) {
                    return onsError(404, "BIZ_QUERY_NOT_FOUND", "unknown QueryId " + p.apply("QueryId"));
                }
                reply.put("TraceData", onsTrace(query[0], query[1]));
            }
            case "OnsDLQMessagePageQueryByGroupId" -> {
                String taskId = p.apply("TaskId");
                List<MessageExt> found = taskId == null ? null : dlqTasks.get(taskId);
                if (found == null) {
                    taskId = UUID.randomUUID().toString();
                    found = reader.readTopic(MixAll.getDLQTopic(p.apply("GroupId")), Long.parseLong(p.apply("BeginTime")),
                            Long.parseLong(p.apply("EndTime")));
                    dlqTasks.put(taskId, found);
                }
                int page = Integer.parseInt(StringUtils.defaultIfEmpty(p.apply("CurrentPage"), "1"));
                int size = Integer.parseInt(StringUtils.defaultIfEmpty(p.apply("PageSize"), "50"));
                JSONArray items = new JSONArray();
                found.stream().skip((long) (page - 1) * size).limit(size).forEach(m -> items.add(onsMessage(m)));
                reply.put("MsgFoundDo", new JSONObject(true).fluentPut("MsgFoundList", new JSONObject().fluentPut("OnsRestMessageDo", items))
                        .fluentPut("MaxPageCount", (found.size() + size - 1) / size).fluentPut("TaskId", taskId).fluentPut("CurrentPage", page));
            }
            case "OnsDLQMessageResendById" -> {
                MessageExt dead = reader.findMessage(MixAll.getDLQTopic(p.apply("GroupId")), p.apply("MsgId"));
                if (dead == null) {
                    return onsError(404, "BIZ_MESSAGE_NOT_FOUND", "no dead letter " + p.apply("MsgId"));
                }
                try {
                    String newId = reader.send(dead.getProperty(MessageConst.PROPERTY_RETRY_TOPIC), dead.getBody(), dead.getKeys(), dead.getTags());
                    reply.put("Data", new JSONObject().fluentPut("MsgId", List.of(newId)));
                } catch (Exception ex) {
                    return onsError(500, "InternalError", ex.getMessage());
                }
            }
            case "OnsGroupSubDetail" -> {
                ConsumerConnection connection = reader.consumerConnection(p.apply("GroupId"));
                JSONArray subscriptions = new JSONArray();
                if (connection != null) {
                    for (SubscriptionData data : connection.getSubscriptionTable().values()) {
                        subscriptions.add(new JSONObject(true).fluentPut("Topic", data.getTopic()).fluentPut("SubString", data.getSubString()));
                    }
                }
                reply.put("Data", new JSONObject(true).fluentPut("GroupId", p.apply("GroupId")).fluentPut("Online", connection != null)
                        .fluentPut("SubscriptionDataList", new JSONObject().fluentPut("SubscriptionDataList", subscriptions)));
            }
            default -> {
                return onsError(400, "InvalidAction.NotFound", "unknown action " + p.apply("Action"));
            }
        }
        return StubResponse.json(200, reply);
    }

    private static StubResponse onsError(int status, String code, String message) {
        return StubResponse.json(status, new JSONObject(true).fluentPut("Code", code).fluentPut("Message", message)
                .fluentPut("RequestId", UUID.randomUUID().toString()));
    }

    private JSONObject onsMessage(MessageExt message) {
        JSONArray properties = new JSONArray();
        Function<String[], Boolean> add = nv -> nv[1] != null && properties.add(new JSONObject(true).fluentPut("Name", nv[0]).fluentPut("Value", nv[1]));
        add.apply(new String[]{"KEYS", message.getKeys()});
        add.apply(new String[]{"TAGS", message.getTags()});
        add.apply(new String[]{"RECONSUME_TIME", String.valueOf(message.getReconsumeTimes())});
        add.apply(new String[]{"__SHARDINGKEY", message.getProperty("__SHARDINGKEY")});
        add.apply(new String[]{"ORIGIN_MESSAGE_ID", message.getProperty(MessageConst.PROPERTY_ORIGIN_MESSAGE_ID)});
        List<RocketMqBrokerReader.ConsumeTrace> consumes = reader.trace(message.getMsgId()).consumes();
        long consumeStart = consumes.isEmpty() ? message.getStoreTimestamp() : consumes.get(0).subTime();
        add.apply(new String[]{"CONSUME_START_TIME", String.valueOf(consumeStart)});
        return new JSONObject(true).fluentPut("MsgId", message.getMsgId()).fluentPut("Topic", message.getTopic())
                .fluentPut("BornTimestamp", message.getBornTimestamp()).fluentPut("BornHost", host(message))
                .fluentPut("StoreTimestamp", message.getStoreTimestamp())
                .fluentPut("PropertyList", new JSONObject().fluentPut("MessageProperty", properties));
    }

    private static String host(MessageExt message) {
        return message.getBornHostString() + ":" + ((java.net.InetSocketAddress) message.getBornHost()).getPort();
    }

    private JSONObject onsTrace(String topic, String msgId) {
        MessageExt message = reader.findMessage(topic, msgId);
        RocketMqBrokerReader.MessageTrace trace = reader.trace(msgId);
        JSONArray traceMaps = new JSONArray();
        if (message != null || trace.pub() != null) {
            TraceContext pub = trace.pub();
            JSONArray subs = new JSONArray();
            trace.consumes().stream().map(RocketMqBrokerReader.ConsumeTrace::group).distinct().forEach(group -> {
                JSONArray clients = new JSONArray();
                trace.consumes().stream().filter(c -> c.group().equals(group)).forEach(c -> clients.add(new JSONObject(true)
                        .fluentPut("SubGroupName", group).fluentPut("ClientHost", c.clientHost()).fluentPut("SubTime", c.subTime())
                        .fluentPut("CostTime", c.costTime()).fluentPut("Status", c.success() ? "CONSUME_SUCCESS" : "CONSUME_FAILED")));
                subs.add(new JSONObject(true).fluentPut("SubGroupName", group).fluentPut("ClientList", new JSONObject().fluentPut("SubClientInfoDo", clients)));
            });
            JSONObject traceMap = new JSONObject(true).fluentPut("MsgId", msgId).fluentPut("Topic", topic)
                    .fluentPut("BornHost", message == null ? "" : host(message))
                    .fluentPut("PubTime", pub != null ? pub.getTimeStamp() : message.getBornTimestamp())
                    .fluentPut("CostTime", pub != null ? pub.getCostTime() : 0)
                    .fluentPut("Status", pub == null || pub.isSuccess() ? "SEND_SUCCESS" : "SEND_FAILED");
            if (!subs.isEmpty()) {
                traceMap.put("SubList", new JSONObject().fluentPut("SubMapDo", subs));
            }
            traceMaps.add(traceMap);
        }
        // The status is always "finish" on the first OnsTraceGetResult call. The cloud trace query
        // runs asynchronously and can answer "processing" until the trace is ready.
        return new JSONObject(true).fluentPut("Status", "finish").fluentPut("MsgId", msgId).fluentPut("Topic", topic)
                .fluentPut("TraceList", new JSONObject().fluentPut("TraceMapDo", traceMaps));
    }

    // ------------------------------------------------------------------ TDMQ

    private StubResponse tdmq(StubRequest request) {
        JSONObject body = request.bodyJson();
        JSONObject reply = new JSONObject(true);
        try {
            switch (request.header("X-TC-Action")) {
                case "DescribeRocketMQMsg" -> {
                    MessageExt message = reader.findMessage(body.getString("TopicName"), body.getString("MsgId"));
                    if (message == null) {
                        return tdmqError("ResourceNotFound", "message " + body.getString("MsgId") + " not found");
                    }
                    reply.put("Body", new String(message.getBody(), StandardCharsets.ISO_8859_1));
                    reply.put("Properties", new JSONObject(new java.util.LinkedHashMap<>(message.getProperties())).toJSONString());
                    reply.put("ProduceTime", TDMQ_REPLY_TIME.format(message.getBornTimestamp()));
                    reply.put("ShowTopicName", body.getString("TopicName"));
                    reply.put("ProducerAddr", host(message));
                    reply.put("MsgId", message.getMsgId());
                }
                case "DescribeRocketMQTopicMsgs" -> {
                    long begin = TDMQ_TIME.parse(body.getString("StartTime")).getTime();
                    long end = TDMQ_TIME.parse(body.getString("EndTime")).getTime() + 999;
                    String topic = body.getString("TopicName");
                    List<MessageExt> found = new ArrayList<>();
                    if (Boolean.TRUE.equals(body.getBoolean("QueryDeadLetterMessage"))) {
                        for (String dlqTopic : topic.startsWith(MixAll.DLQ_GROUP_TOPIC_PREFIX) ? List.of(topic) : reader.dlqTopics()) {
                            reader.readTopic(dlqTopic, begin, end).stream()
                                    .filter(m -> dlqTopic.equals(topic) || topic.equals(m.getProperty(MessageConst.PROPERTY_RETRY_TOPIC)))
                                    .forEach(found::add);
                        }
                    } else {
                        found.addAll(reader.findByKey(topic, body.getString("MsgKey"), begin, end));
                    }
                    int limit = body.getInteger("Limit") == null ? 100 : body.getInteger("Limit");
                    JSONArray logs = new JSONArray();
                    // Offset is ignored: the first Limit matches are always returned. The cloud
                    // DescribeRocketMQTopicMsgs pages with Offset and Limit.
                    found.stream().limit(limit).forEach(m -> logs.add(new JSONObject(true).fluentPut("MsgId", m.getMsgId())
                            .fluentPut("MsgKey", m.getKeys()).fluentPut("MsgTag", m.getTags()).fluentPut("ProducerAddr", host(m))
                            .fluentPut("ProduceTime", TDMQ_REPLY_TIME.format(m.getBornTimestamp()))));
                    reply.put("TotalCount", found.size());
                    reply.put("TopicMsgLogSets", logs);
                }
                case "DescribeRocketMQMsgTrace" -> {
                    MessageExt message = reader.findMessage(body.getString("TopicName"), body.getString("MsgId"));
                    RocketMqBrokerReader.MessageTrace trace = reader.trace(body.getString("MsgId"));
                    JSONArray result = new JSONArray();
                    if (trace.pub() != null) {
                        result.add(new JSONObject(true).fluentPut("Stage", "produce").fluentPut("Data", new JSONObject(true)
                                .fluentPut("ProducerAddr", message == null ? "" : host(message))
                                .fluentPut("ProduceTime", TDMQ_REPLY_TIME.format(trace.pub().getTimeStamp()))
                                .fluentPut("Duration", trace.pub().getCostTime()).fluentPut("Status", trace.pub().isSuccess() ? 0 : 1).toJSONString()));
                    }
                    if (!trace.consumes().isEmpty()) {
                        JSONArray consumeLogs = new JSONArray();
                        trace.consumes().forEach(c -> consumeLogs.add(new JSONObject(true).fluentPut("ConsumerAddr", c.clientHost())
                                .fluentPut("Status", c.success() ? 2 : 3).fluentPut("PushTime", TDMQ_REPLY_TIME.format(c.subTime()))));
                        result.add(new JSONObject(true).fluentPut("Stage", "consume")
                                .fluentPut("Data", new JSONObject().fluentPut("RocketMqConsumeLogs", consumeLogs).toJSONString()));
                    }
                    reply.put("ShowTopicName", body.getString("TopicName"));
                    reply.put("Result", result);
                }
                case "SendRocketMQMessage" -> {
                    String msgId = reader.send(body.getString("TopicName"), StringUtils.defaultString(body.getString("MsgBody")).getBytes(StandardCharsets.ISO_8859_1),
                            body.getString("MsgKey"), body.getString("MsgTag"));
                    reply.put("Result", true);
                    reply.put("MsgId", msgId);
                }
                case "DescribeRocketMQConsumeStats" -> {
                    String group = body.getString("ConsumerGroup");
                    ConsumerConnection connection = reader.consumerConnection(group);
                    JSONArray stats = new JSONArray();
                    if (connection != null) {
                        for (Connection client : connection.getConnectionSet()) {
                            for (String topic : connection.getSubscriptionTable().keySet()) {
                                stats.add(new JSONObject(true).fluentPut("ConsumerClientId", client.getClientId()).fluentPut("TopicName", topic)
                                        .fluentPut("BrokerName", RocketMqBrokerStub.BROKER_NAME).fluentPut("QueueId", 0));
                            }
                        }
                    }
                    reply.put("ConsumerStatsList", stats);
                }
                default -> {
                    return tdmqError("InvalidAction", "unknown action " + request.header("X-TC-Action"));
                }
            }
        } catch (Exception ex) {
            return tdmqError("InternalError", String.valueOf(ex.getMessage()));
        }
        reply.put("RequestId", UUID.randomUUID().toString());
        return StubResponse.json(200, new JSONObject().fluentPut("Response", reply));
    }

    private static StubResponse tdmqError(String code, String message) {
        JSONObject response = new JSONObject(true).fluentPut("Error", new JSONObject(true).fluentPut("Code", code).fluentPut("Message", message))
                .fluentPut("RequestId", UUID.randomUUID().toString());
        return StubResponse.json(200, new JSONObject().fluentPut("Response", response));
    }
}
