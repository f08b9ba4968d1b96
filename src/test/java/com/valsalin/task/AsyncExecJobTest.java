/*
 * Checks async task execution in two ways: an HTTP call to the demo endpoint, and direct calls on
 * the demo service bean. Each task's final state is read back through ITaskApi. finishedTask polls
 * until a task leaves DOING, so assertions on results run only after the background work has
 * ended.
 */
package com.valsalin.task;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.BaseTest;
import com.valsalin.demo.task.WebTaskAsyncDemoService;
import com.valsalin.demo.task.WebTaskDemoParam;
import com.valsalin.framework.api.model.ApiResponse;
import com.valsalin.stubs.login.LoginStub;
import com.valsalin.systemcenter.web.sc.api.ITaskApi;
import com.valsalin.systemcenter.web.sc.model.dto.task.TaskVO;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * 003-a: @AsyncExec methods of the test bean WebTaskAsyncDemoService, tasks kept by the task stand-in.
 */
class AsyncExecJobTest extends BaseTest {

    @Value("${server.port}")
    private int port;

    @Autowired
    private LoginStub loginStub;

    @Autowired
    private ITaskApi taskApi;

    @Autowired
    private WebTaskAsyncDemoService demoService;

    /**
     * Polls up to 100 times at 50 ms, about five seconds, and fails the test if the status stays
     * DOING. Any other status, success or failure, ends the wait.
     */
    private TaskVO finishedTask(long taskId) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            TaskVO task = taskApi.getById(taskId).getContent();
            if (!"DOING".equals(task.getStatus())) {
                return task;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("task " + taskId + " still DOING");
    }

    /**
     * The task name and total count 3 are later checked against the stored task. sleepMillis keeps
     * the method busy, and fail = true ends the task as FAIL.
     */
    private static WebTaskDemoParam param(long sleepMillis, boolean fail) {
        WebTaskDemoParam param = new WebTaskDemoParam();
        param.setTaskName("导出任务");
        param.setTaskTotalCount(3L);
        param.setSleepMillis(sleepMillis);
        param.setFail(fail);
        return param;
    }

    @Test
    void job003a_asyncExecOverHttpRecordsTheTask() throws Exception {
        String token = loginStub.login(JSON.parseObject("{\"userName\":\"webtask_u3\",\"loginSystem\":\"xqy_dms\",\"id\":9103,\"name\":\"任务用户\"}"));
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/demo/web-task/async"))
                .header("Content-Type", "application/json").header("token", token).header("loginSystem", "xqy_dms")
                .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(param(100, false)))).build();
        // HTTP/1.1 is forced because the JDK client otherwise tries an HTTP/2 upgrade on a plain
        // connection.
        JSONObject reply = JSON.parseObject(HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
                .send(request, HttpResponse.BodyHandlers.ofString()).body());
        assertThat(reply.getString("code")).isEqualTo("000");
        String content = reply.getString("content");
        assertThat(content).contains(",user:webtask_u3,thread:async-task-");
        // Content reads like task:<id>,user:…,thread:…, and the id is the text between task: and
        // the first comma; e.g. task:42,user:… gives 42.
        long taskId = Long.parseLong(content.substring("task:".length(), content.indexOf(',')));

        TaskVO task = finishedTask(taskId);
        assertThat(task.getStatus()).isEqualTo("SUCCESS");
        assertThat(task.getOperateType()).isEqualTo("webtask_export");
        assertThat(task.getName()).isEqualTo("导出任务");
        assertThat(task.getTotalRowCount()).isEqualTo(3L);
        // The stored result equals the reply content. A finished task has rate 100 and allFinish
        // 1, and its request parameters are stored as JSON under a param key.
        assertThat(task.getResult()).isEqualTo(content);
        assertThat(task.getFinishRate()).isEqualTo(100);
        assertThat(task.getAllFinish()).isEqualTo(1);
        assertThat(JSON.parseObject(task.getRequestParam()).getJSONObject("param").getString("taskName")).isEqualTo("导出任务");
    }

    @Test
    void repeatSubmitIsRefusedAndZeroTimeOutRepliesWithTheTaskId() throws Exception {
        // The first export sleeps 1500 ms on another thread. The second call comes 500 ms later,
        // while the first still runs, and is refused as a repeat.
        CompletableFuture<ApiResponse<String>> first = CompletableFuture.supplyAsync(() -> {
            try {
                return demoService.export(param(1500, false));
            } catch (InterruptedException e) {
                // The supplyAsync supplier cannot throw checked exceptions, so the interrupt is
                // wrapped.
                throw new IllegalStateException(e);
            }
        });
        Thread.sleep(500);
        ApiResponse<String> second = demoService.export(param(0, false));
        assertThat(second.isSuccess()).isFalse();
        assertThat(second.getDesc()).isEqualTo("任务正在执行，请勿重复提交");
        assertThat(first.get().isSuccess()).isTrue();

        // timeOut = 0: the caller gets success with the task id at once, the task finishes later
        WebTaskDemoParam slow = param(1000, false);
        // Returns at once. The task id in the reply equals the one on the passed param, so
        // slow.getTaskId() names the running task.
        ApiResponse<String> reply = demoService.quick(slow);
        assertThat(reply.isSuccess()).isTrue();
        assertThat(reply.getTaskId()).isEqualTo(slow.getTaskId());
        // the task still runs, so the same call is refused
        assertThat(demoService.quick(param(0, false)).getDesc()).isEqualTo("任务正在执行，请勿重复提交");
        // This read comes within the 1000 ms sleep, so the task is still DOING.
        assertThat(taskApi.getById(slow.getTaskId()).getContent().getStatus()).isEqualTo("DOING");
        assertThat(finishedTask(slow.getTaskId()).getStatus()).isEqualTo("SUCCESS");
    }

    @Test
    void failingMethodMarksTheTaskFailed() throws Exception {
        WebTaskDemoParam failing = param(0, true);
        // A throwing method gives a failed reply. The task record then gets FAIL, the exception
        // message as errorDesc, and no finish rate.
        ApiResponse<String> reply = demoService.export(failing);
        assertThat(reply.isSuccess()).isFalse();
        TaskVO task = finishedTask(failing.getTaskId());
        assertThat(task.getStatus()).isEqualTo("FAIL");
        assertThat(task.getErrorDesc()).isEqualTo("webtask failed on purpose");
        assertThat(task.getFinishRate()).isNull();
    }
}
