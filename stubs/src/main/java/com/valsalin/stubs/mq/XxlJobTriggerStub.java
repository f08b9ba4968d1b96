// Stands in for the xxl-job admin console (not rebuilt): triggers the program's xxl-job executor jobs the way the
// console does, by POST /run on the executor's embedded server.
package com.valsalin.stubs.mq;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

/**
 * {@link #trigger} runs one job handler; the run is asynchronous on the executor's thread for that job id.
 */
@Component
public class XxlJobTriggerStub {

    private final AtomicLong logId = new AtomicLong(System.currentTimeMillis());
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();

    @Value("${valsalin.mq.xxl-job.port}")
    private int executorPort;

    @Value("${valsalin.mq.xxl-job.access-token:}")
    private String accessToken;

    /**
     * Triggers a BEAN-mode job; returns the executor's reply ({"code":200} when accepted).
     */
    public JSONObject trigger(int jobId, String executorHandler, String executorParams) throws Exception {
        JSONObject triggerParam = new JSONObject(true);
        triggerParam.put("jobId", jobId);
        triggerParam.put("executorHandler", executorHandler);
        triggerParam.put("executorParams", executorParams);
        triggerParam.put("executorBlockStrategy", "SERIAL_EXECUTION");
        triggerParam.put("executorTimeout", 0);
        triggerParam.put("logId", logId.incrementAndGet());
        triggerParam.put("logDateTime", System.currentTimeMillis());
        triggerParam.put("glueType", "BEAN");
        triggerParam.put("glueSource", "");
        triggerParam.put("glueUpdatetime", 0);
        triggerParam.put("broadcastIndex", 0);
        triggerParam.put("broadcastTotal", 1);
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + executorPort + "/run"))
                .header("Content-Type", "application/json")
                .header("XXL-JOB-ACCESS-TOKEN", accessToken)
                .timeout(Duration.ofSeconds(5))
                .POST(HttpRequest.BodyPublishers.ofString(triggerParam.toJSONString())).build();
        return JSON.parseObject(httpClient.send(request, HttpResponse.BodyHandlers.ofString()).body());
    }
}
