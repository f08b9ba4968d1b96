/*
 * Implements the framework's RocketMQ service contract by turning each query into a TDMQ SDK
 * request, sending it through the client from TencentRocketMqClientBuilder, and copying the reply
 * into the framework's response types. The caller supplies the cluster, topic and ids, while every
 * request takes its environment or namespace id from the injected config. Every method except the
 * one-argument trace lookup, which always throws, catches any exception, logs it and reports
 * failure in its response instead of throwing. resendDeadMq calls selectRocketMqByMessageId to
 * fetch the stored message's body, key and tag, then sends them again.
 */
package com.valsalin.framework.mq.impl.tencent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencentcloudapi.tdmq.v20200217.models.ConsumerStats;
import com.tencentcloudapi.tdmq.v20200217.models.DescribeRocketMQConsumeStatsRequest;
import com.tencentcloudapi.tdmq.v20200217.models.DescribeRocketMQConsumeStatsResponse;
import com.tencentcloudapi.tdmq.v20200217.models.DescribeRocketMQMsgRequest;
import com.tencentcloudapi.tdmq.v20200217.models.DescribeRocketMQMsgResponse;
import com.tencentcloudapi.tdmq.v20200217.models.DescribeRocketMQMsgTraceRequest;
import com.tencentcloudapi.tdmq.v20200217.models.DescribeRocketMQMsgTraceResponse;
import com.tencentcloudapi.tdmq.v20200217.models.DescribeRocketMQTopicMsgsRequest;
import com.tencentcloudapi.tdmq.v20200217.models.DescribeRocketMQTopicMsgsResponse;
import com.tencentcloudapi.tdmq.v20200217.models.RocketMQMsgLog;
import com.tencentcloudapi.tdmq.v20200217.models.SendRocketMQMessageRequest;
import com.tencentcloudapi.tdmq.v20200217.models.SendRocketMQMessageResponse;
import com.tencentcloudapi.tdmq.v20200217.models.TraceResult;
import com.valsalin.framework.mq.IValsaLinRocketMqService;
import com.valsalin.framework.mq.ValsaLinRocketMqType;
import com.valsalin.framework.mq.impl.tencent.config.TencentRocketMqSdkConfig;
import com.valsalin.framework.mq.response.DeadMqMessage;
import com.valsalin.framework.mq.response.MqConsumeStatus;
import com.valsalin.framework.mq.response.MqConsumeTraceInfo;
import com.valsalin.framework.mq.response.MqGroupOnlineResponse;
import com.valsalin.framework.mq.response.MqMessageInfo;
import com.valsalin.framework.mq.response.MqProduceStatus;
import com.valsalin.framework.mq.response.MqProduceTraceInfo;
import com.valsalin.framework.mq.response.MqTraceResponse;
import com.valsalin.framework.mq.response.ResendMqResponse;
import com.valsalin.framework.mq.response.SelectDeadMqResponse;
import com.valsalin.framework.mq.response.SelectMqResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ValsaLinRocketMqType(code = "tencent", desc = "腾讯云RocketMQ")
public class TencentRocketMqServiceImpl implements IValsaLinRocketMqService {

	private static final Logger log = LoggerFactory.getLogger(TencentRocketMqServiceImpl.class);

	/**
	 * Supplies the environment id that each request sends as EnvironmentId or NamespaceId.
	 */
	private final TencentRocketMqSdkConfig rocketMqSdkConfig;
	/**
	 * Every SDK call goes through buildRocketMqClient, which hands back the one cached client.
	 */
	private final TencentRocketMqClientBuilder mqClientBuilder;

	@Override
	public SelectMqResponse selectRocketMqByMessageId(String mqInstanceId, String topic, String messageId) throws Exception {
		SelectMqResponse selectMqResponse = new SelectMqResponse();
		// Starts as not found, so any path that skips the success steps reports absence.
		selectMqResponse.setExist(false);

		try {


			// 实例化一个请求对象,每个接口都会对应一个request对象
			DescribeRocketMQMsgRequest req = new DescribeRocketMQMsgRequest();
			req.setClusterId(mqInstanceId);
			req.setEnvironmentId(rocketMqSdkConfig.getEnvironmentId());
			req.setTopicName(topic);
			req.setMsgId(messageId);
			// The same id is passed as both the RocketMQ and the Pulsar message id fields.
			req.setPulsarMsgId(messageId);

			// 返回的resp是一个DescribeRocketMQMsgResponse的实例，与请求对象对应
			DescribeRocketMQMsgResponse resp = mqClientBuilder.buildRocketMqClient().DescribeRocketMQMsg(req);
			// 封装返回结果
			JSONObject mqProperties = JSONObject.parseObject(resp.getProperties());

			MqMessageInfo messageInfo = new MqMessageInfo();
			messageInfo.setMessageId(mqProperties.getString("UNIQ_KEY"));
			messageInfo.setMessageKey(mqProperties.getString("KEYS"));
			messageInfo.setTopic(resp.getShowTopicName());
			messageInfo.setMessageTag(mqProperties.getString("TAGS"));
			messageInfo.setBornHostInfo(resp.getProducerAddr());
			messageInfo.setMessageBody(resp.getBody());
			// ProduceTime must carry milliseconds after a comma, as the pattern requires. A
			// mismatch throws a ParseException, which the catch turns into a not-found response
			// carrying the parse error as its message.
			Date bornDateTime = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss,SSS").parse(resp.getProduceTime());
			messageInfo.setBornDateTime(bornDateTime);

			// 返回结果
			selectMqResponse.setExist(true);
			// A lookup by message id yields one message, so the list holds a single immutable
			// element, and resendDeadMq reads it at index 0.
			selectMqResponse.setMessageInfoList(Collections.singletonList(messageInfo));
		} catch (Exception ex) {
			log.error("selectRocketMqByMessageId.Exception", ex);
			selectMqResponse.setExist(false);
			selectMqResponse.setMessage(ex.getMessage());
		}

		return selectMqResponse;
	}

	@Override
	public SelectMqResponse selectRocketMqByMessageKey(String mqInstanceId, String topic, String messageKey) throws Exception {
		SelectMqResponse selectMqResponse = new SelectMqResponse();
		selectMqResponse.setExist(false);

		try {


			// 实例化一个请求对象,每个接口都会对应一个request对象
			DescribeRocketMQTopicMsgsRequest req = new DescribeRocketMQTopicMsgsRequest();
			req.setClusterId(mqInstanceId);
			req.setEnvironmentId(rocketMqSdkConfig.getEnvironmentId());
			req.setTopicName(topic);
			req.setMsgKey(messageKey);
			// The key search window is fixed to the four days ending now, at second precision, so
			// messages produced earlier are not found.
			String endTime = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format(new Date());
			String startTime = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format(DateUtils.addDays(new Date(), -4));
			req.setStartTime(startTime);
			req.setEndTime(endTime);
			// 返回的resp是一个DescribeRocketMQTopicMsgsResponse的实例，与请求对象对应
			// 封装返回结果
			DescribeRocketMQTopicMsgsResponse resp = mqClientBuilder.buildRocketMqClient().DescribeRocketMQTopicMsgs(req);
			if (ArrayUtils.isNotEmpty(resp.getTopicMsgLogSets())) {
				List<MqMessageInfo> mqMessageInfoList = new ArrayList<>();

				for (RocketMQMsgLog mqMsgLog : resp.getTopicMsgLogSets()) {
					MqMessageInfo messageInfo = new MqMessageInfo();
					messageInfo.setMessageId(mqMsgLog.getMsgId());
					messageInfo.setMessageKey(mqMsgLog.getMsgKey());
					// The topic is the caller's argument, not a value read from the log entry.
					messageInfo.setTopic(topic);
					messageInfo.setMessageTag(mqMsgLog.getMsgTag());
					messageInfo.setBornHostInfo(mqMsgLog.getProducerAddr());
					// One unparseable ProduceTime aborts the whole loop, and the catch then
					// reports not found for every entry.
					Date bornDateTime = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss,SSS").parse(mqMsgLog.getProduceTime());
					messageInfo.setBornDateTime(bornDateTime);
					mqMessageInfoList.add(messageInfo);
				}

				// 返回结果
				selectMqResponse.setExist(true);
				selectMqResponse.setMessageInfoList(mqMessageInfoList);
			} else {
				// exist stays false from its initial value, so only the message explains the empty
				// result.
				selectMqResponse.setMessage("查询结果值为空！");
			}
		} catch (Exception ex) {
			log.error("selectRocketMqByMessageKey.Exception", ex);
			selectMqResponse.setExist(false);
			selectMqResponse.setMessage(ex.getMessage());
		}

		return selectMqResponse;
	}

	@Override
	public MqTraceResponse selectRocketMqTrace(String traceQueryId) throws Exception {
		// Only the overload taking instance, topic and message id is backed by an SDK call; this
		// one always throws.
		throw new RuntimeException("腾讯云未支持该方法，未实现！");
	}

	@Override
	public MqTraceResponse selectRocketMqTrace(String mqInstanceId, String topic, String messageId, Date beginTime, Date endTime) throws Exception {
		MqTraceResponse mqTraceResponse = new MqTraceResponse();

		try {
			// 实例化一个请求对象,每个接口都会对应一个request对象
			DescribeRocketMQMsgTraceRequest req = new DescribeRocketMQMsgTraceRequest();
			req.setClusterId(mqInstanceId);
			req.setEnvironmentId(rocketMqSdkConfig.getEnvironmentId());
			req.setTopicName(topic);
			req.setMsgId(messageId);

			// 返回的resp是一个DescribeRocketMQMsgTraceResponse的实例，与请求对象对应
			DescribeRocketMQMsgTraceResponse resp = mqClientBuilder.buildRocketMqClient().DescribeRocketMQMsgTrace(req);
			// A null or empty result array is reported as no trace found, with success false.
			if (ArrayUtils.isNotEmpty(resp.getResult())) {
				// 封装返回结果
				mqTraceResponse.setSuccess(true);
				mqTraceResponse.setMqTopic(resp.getShowTopicName());
				mqTraceResponse.setMessage("查询消息消费轨迹成功！");

				// Stages other than produce and consume are skipped. A later produce stage
				// overwrites the trace info set by an earlier one.
				for (TraceResult traceResult : resp.getResult()) {
					if (StringUtils.equalsIgnoreCase("produce", traceResult.getStage())) {
						JSONObject produceJson = JSONObject.parseObject(traceResult.getData());
						// 查询生产消息的相关信息
						MqProduceTraceInfo produceTraceInfo = new MqProduceTraceInfo();
						produceTraceInfo.setBornHostInfo(produceJson.getString("ProducerAddr"));
						Date bornDateTime = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss,SSS").parse(produceJson.getString("ProduceTime"));
						produceTraceInfo.setProduceDateTime(bornDateTime);
						Long duration = produceJson.getLong("Duration");
						// When Duration is absent, costTime is set to -999.
						produceTraceInfo.setCostTime(duration == null ? -999L : duration.longValue());
						Integer status = produceJson.getInteger("Status");
						// Status 0 maps to SEND_SUCCESS, and any other value maps to SEND_FAILED.
						MqProduceStatus produceStatus = (status == 0) ? MqProduceStatus.SEND_SUCCESS : MqProduceStatus.SEND_FAILED;
						produceTraceInfo.setProduceStatus(produceStatus);

						mqTraceResponse.setProduceTraceInfo(produceTraceInfo);
					} else if (StringUtils.equalsIgnoreCase("consume", traceResult.getStage())) {
						JSONObject consumeJson = JSONObject.parseObject(traceResult.getData());
						// Consume data nests a RocketMqConsumeLogs array. A missing or empty array
						// leaves the consume trace list unset.
						JSONArray consumeLogs = consumeJson.getJSONArray("RocketMqConsumeLogs");
						if (consumeLogs != null && !consumeLogs.isEmpty()) {
							List<MqConsumeTraceInfo> consumeTraceList = new ArrayList<>();

							for (int itemIndex = 0; itemIndex < consumeLogs.size(); itemIndex++) {
								JSONObject consumeLogJson = consumeLogs.getJSONObject(itemIndex);
								MqConsumeTraceInfo consumeTraceInfo = new MqConsumeTraceInfo();
								consumeTraceInfo.setConsumeClientIp(consumeLogJson.getString("ConsumerAddr"));
								// index is the entry's position in the consume log array, starting
								// at 0.
								consumeTraceInfo.setIndex(itemIndex);
								// 消费耗时使用固定的模拟值
								consumeTraceInfo.setCostTime(1L);
								Integer status = consumeLogJson.getInteger("Status");
								// Status 2 maps to CONSUME_SUCCESS, 3 to CONSUME_FAILED and 5 to
								// MQ_DEAD. Any other value keeps this default, so for example
								// status 4 stays CONSUME_NOT_RETURN.
								MqConsumeStatus consumeStatus = MqConsumeStatus.CONSUME_NOT_RETURN;

								if (status == 2) {
									consumeStatus = MqConsumeStatus.CONSUME_SUCCESS;
								} else if (status == 3) {
									consumeStatus = MqConsumeStatus.CONSUME_FAILED;
								} else if (status == 5) {
									consumeStatus = MqConsumeStatus.MQ_DEAD;
								}

								consumeTraceInfo.setConsumeStatus(consumeStatus);
								// The push time reported by the service is used as the consume
								// time.
								Date pushTime = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss,SSS").parse(consumeLogJson.getString("PushTime"));
								consumeTraceInfo.setConsumeDateTime(pushTime);

								consumeTraceList.add(consumeTraceInfo);
							}

							// A later consume stage replaces the list built for an earlier one.
							mqTraceResponse.setConsumeTraceList(consumeTraceList);
						}
					}
				}

			} else {
				mqTraceResponse.setSuccess(false);
				mqTraceResponse.setMessage("未查询到对应的消费轨迹信息！");
			}
		} catch (Exception ex) {
			log.error("selectRocketMqTrace.Exception", ex);
			mqTraceResponse.setSuccess(false);
			mqTraceResponse.setMessage(ex.getMessage());
		}

		return mqTraceResponse;
	}

	@Override
	public SelectDeadMqResponse selectRocketMqDeadMq(String mqInstanceId, String topic, String mqGroupId, Date beginDate, Date endDate) throws Exception {
		SelectDeadMqResponse selectDeadMqResponse = new SelectDeadMqResponse();

		try {


			// 实例化一个请求对象,每个接口都会对应一个request对象
			DescribeRocketMQTopicMsgsRequest req = new DescribeRocketMQTopicMsgsRequest();
			req.setClusterId(mqInstanceId);
			req.setEnvironmentId(rocketMqSdkConfig.getEnvironmentId());
			req.setTopicName(topic);
			// Requests the topic's dead-letter messages instead of normal ones, at most 100 per
			// call. Unlike the key lookup, the time window comes from the caller's beginDate and
			// endDate.
			req.setQueryDeadLetterMessage(true);
			req.setLimit(100L);
			String endTime = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format(endDate);
			String startTime = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format(beginDate);
			req.setStartTime(startTime);
			req.setEndTime(endTime);
			// 返回的resp是一个DescribeRocketMQTopicMsgsResponse的实例，与请求对象对应
			// 封装返回结果
			DescribeRocketMQTopicMsgsResponse resp = mqClientBuilder.buildRocketMqClient().DescribeRocketMQTopicMsgs(req);
			if (ArrayUtils.isNotEmpty(resp.getTopicMsgLogSets())) {
				List<DeadMqMessage> mqMessageInfoList = new ArrayList<>();

				for (RocketMQMsgLog mqMsgLog : resp.getTopicMsgLogSets()) {
					DeadMqMessage deadMsgInfo = new DeadMqMessage();
					deadMsgInfo.setMessageId(mqMsgLog.getMsgId());
					deadMsgInfo.setMessageKey(mqMsgLog.getMsgKey());
					deadMsgInfo.setTopic(topic);
					deadMsgInfo.setMessageTag(mqMsgLog.getMsgTag());
					deadMsgInfo.setBornHostInfo(mqMsgLog.getProducerAddr());
					Date bornDateTime = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss,SSS").parse(mqMsgLog.getProduceTime());
					deadMsgInfo.setBornDateTime(bornDateTime);

					mqMessageInfoList.add(deadMsgInfo);
				}

				// Receives the service's total count, which can exceed the at most 100 entries
				// returned.
				selectDeadMqResponse.setTotalMqPageNumber(resp.getTotalCount());
				selectDeadMqResponse.setDeadMqList(mqMessageInfoList);
			} else {
				selectDeadMqResponse.setMessage("查询结果值为空！");
			}

			// Success is true even when nothing was found; only an exception makes it false.
			selectDeadMqResponse.setSuccess(true);
		} catch (Exception ex) {
			log.error("selectRocketMqDeadMq.Exception", ex);
			selectDeadMqResponse.setSuccess(false);
			selectDeadMqResponse.setMessage(ex.getMessage());
		}

		return selectDeadMqResponse;
	}

	@Override
	public ResendMqResponse resendDeadMq(String mqInstanceId, String topic, String mqGroupId, String msgId) throws Exception {
		ResendMqResponse resendMqResponse = new ResendMqResponse();

		try {
			// 查询死信消息的信息
			SelectMqResponse selectMqResponse = selectRocketMqByMessageId(mqInstanceId, topic, msgId);
			if (selectMqResponse.isExist()) {
				SendRocketMQMessageRequest req = new SendRocketMQMessageRequest();
				req.setClusterId(mqInstanceId);
				req.setNamespaceId(rocketMqSdkConfig.getEnvironmentId());
				// On success the lookup puts exactly one message in the list.
				MqMessageInfo existMessageInfo = selectMqResponse.getMessageInfoList().get(0);
				req.setMsgBody(existMessageInfo.getMessageBody());

				req.setTopicName(topic);
				req.setMsgKey(existMessageInfo.getMessageKey());
				req.setMsgTag(existMessageInfo.getMessageTag());

				SendRocketMQMessageResponse resp = mqClientBuilder.buildRocketMqClient().SendRocketMQMessage(req);

				// The resent copy gets its own id from the send response, and success mirrors the
				// service's result flag.
				resendMqResponse.setResendMsgId(resp.getMsgId());
				resendMqResponse.setSuccess(resp.getResult());
			} else {
				resendMqResponse.setSuccess(false);
				// This message replaces the lookup's own error text, which is not passed on.
				resendMqResponse.setMessage("重新发送死信消息失败！");
			}
		} catch (Exception ex) {
			log.error("resendDeadMq.Exception", ex);
			resendMqResponse.setSuccess(false);
			resendMqResponse.setMessage(ex.getMessage());
		}

		return resendMqResponse;
	}

	@Override
	public MqGroupOnlineResponse getMqGroupOnlineInfo(String mqInstanceId, String mqGroupId) throws Exception {
		MqGroupOnlineResponse groupOnlineResponse = new MqGroupOnlineResponse();

		try {
			// 实例化一个请求对象,每个接口都会对应一个request对象
			DescribeRocketMQConsumeStatsRequest req = new DescribeRocketMQConsumeStatsRequest();
			req.setClusterId(mqInstanceId);
			req.setNamespaceId(rocketMqSdkConfig.getEnvironmentId());
			req.setConsumerGroup(mqGroupId);

			// 返回的resp是一个DescribeRocketMQConsumeStatsResponse的实例，与请求对象对应
			DescribeRocketMQConsumeStatsResponse resp = mqClientBuilder.buildRocketMqClient().DescribeRocketMQConsumeStats(req);
			// An empty or null consumer stats list means the group is reported offline.
			if (ArrayUtils.isEmpty(resp.getConsumerStatsList())) {
				groupOnlineResponse.setOnline(false);
				// groupId is filled only on the offline and error paths.
				groupOnlineResponse.setGroupId(mqGroupId);
			} else {
				// 从消费者客户端查询是否有数据，有则标识为在线
				groupOnlineResponse.setOnline(true);
				List<String> consumerIpList = new ArrayList<>();

				for (ConsumerStats consumerStats : resp.getConsumerStatsList()) {
					// Keeps each distinct consumer client id once, in arrival order, using a
					// linear contains check.
					if (!consumerIpList.contains(consumerStats.getConsumerClientId())) {
						consumerIpList.add(consumerStats.getConsumerClientId());
					}
				}

				groupOnlineResponse.setOnlineIpList(consumerIpList);
			}
		} catch (Exception ex) {
			// An error reports the group as offline with no message, which looks the same as a
			// group without consumers.
			log.error("getMqGroupOnlineInfo.Exception", ex);
			groupOnlineResponse.setOnline(false);
			groupOnlineResponse.setGroupId(mqGroupId);
		}

		return groupOnlineResponse;
	}

	public TencentRocketMqServiceImpl(final TencentRocketMqSdkConfig rocketMqSdkConfig,
									  final TencentRocketMqClientBuilder mqClientBuilder) {
		this.rocketMqSdkConfig = rocketMqSdkConfig;
		this.mqClientBuilder = mqClientBuilder;
	}
}
