/*
 * Wraps every method annotated with AsyncExec: it refuses a second call while the same user's call
 * to the same method is still running, records a task through ITaskApi, then runs the method
 * either on the caller's thread or on the asyncTaskExecExecutor pool. A Redis key built from the
 * operator's user id and a hash of the class and method name acts as the lock; it is claimed first
 * and deleted in the outer finally or, once a task reaches the pool, by that task when it ends.
 * The task id from saveTask is written into TaskAware arguments before the method runs. Afterwards
 * status, result, duration and any TaskAware name and count go back through updateTask. In
 * asynchronous mode the caller waits up to a timeout and, if the task is still running, gets a
 * reply carrying the task id.
 */
package com.valsalin.framework.async.task.aspect;

import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.URLUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.dynamicform.model.response.SaveDynamicFormDataResponse;
import com.valsalin.framework.api.model.ApiRequest;
import com.valsalin.framework.api.model.ApiResponse;
import com.valsalin.framework.async.task.annotation.AsyncExec;
import com.valsalin.framework.async.task.config.AsyncTaskProperties;
import com.valsalin.framework.auth.GateWayWebAuthService;
import com.valsalin.framework.auth.LoginUserInfoHelper;
import com.valsalin.framework.auth.model.LoginUserInfo;
import com.valsalin.framework.business.model.BizOperatorInfo;
import com.valsalin.framework.business.service.BizOperatorService;
import com.valsalin.framework.model.TaskAware;
import com.valsalin.framework.redis.RedisHelper;
import com.valsalin.systemcenter.web.sc.api.ITaskApi;
import com.valsalin.systemcenter.web.sc.api.model.vo.task.TaskSaveDto;
import com.valsalin.systemcenter.web.sc.model.dto.task.TaskStatus;
import com.valsalin.systemcenter.web.sc.model.dto.task.TaskVO;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.mvc.method.annotation.ExtendedServletRequestDataBinder;

/**
 * 异步任务处理
 **/
@Aspect
@Order(1)
@Component
public class AsyncExecAspect {
    private static final Logger log = LoggerFactory.getLogger(AsyncExecAspect.class);
    /**
     * Pool bean named asyncTaskExecExecutor; asynchronous calls run here and can outlive the
     * request that started them.
     */
    @Resource(name = "asyncTaskExecExecutor")
    private ThreadPoolTaskExecutor asyncTaskExecExecutor;
    @Autowired
    private ITaskApi taskApi;
    @Autowired
    private BizOperatorService bizOperatorService;
    @Autowired
    private GateWayWebAuthService gateWayWebAuthService;
    /**
     * Supplies the wait, in seconds, used for every non-zero annotation timeOut.
     */
    @Autowired
    private AsyncTaskProperties asyncTaskProperties;

    /**
     * Keys of the JSONObject built by getTaskInfo(ProceedingJoinPoint) and read back by its
     * StringBuilder overload.
     */
    private static final String TASK_NAME = "task_name";
    private static final String TASK_TOTAL_COUNT = "task_total_count";


    /**
     * The advice parameter named asyncExec binds the AsyncExec instance found on the intercepted
     * method.
     */
    @Around("@annotation(asyncExec)")
    public Object exePointCut(ProceedingJoinPoint point, AsyncExec asyncExec) {
        // Filled by checkIsRepeatSubmit and read later by the finally and by the pool task, so it
        // must stay one effectively final object rather than a reassigned String.
        StringBuilder redisKey = new StringBuilder();
        // 重复提交校验
        boolean isRepeatSubmit = checkIsRepeatSubmit(point, asyncExec, redisKey);
        // A repeat returns before the try, so the finally below does not run and the key held by
        // the running call stays in place.
        if (isRepeatSubmit) {
            return ApiResponse.failed("任务正在执行，请勿重复提交");
        }
        //开始时间
        long startTime = System.currentTimeMillis();
        //是否异步执行
        boolean isAsync = asyncExec.isAsync();
        //执行结果
        Object syncObj = null;
        //任务Id
        AtomicLong taskId = new AtomicLong(-1L);
        //当前登录用户信息
        LoginUserInfo loginUserInfo = gateWayWebAuthService.getCurrentLoginUserInfo();
        //任务来源
        getTaskUrl();
        // Once the task is handed to the pool, the task itself deletes the repeat-submit key when it ends.
        boolean asyncTaskSubmitted = false;
        // customTaskName and taskTotalCountStr are filled only by the pool task, after the method
        // runs; the synchronous path leaves them empty, so updateTask keeps the saved name.
        try {
            //定义任务名称
            StringBuilder customTaskName = new StringBuilder();
            //定义任务数
            StringBuilder taskTotalCountStr = new StringBuilder();
            //保存任务
            if (asyncExec.isSaveTask()) {
                // Parameters are captured and the task saved before the method runs, and setTaskId
                // follows so the method can read its own task id from a TaskAware argument.
                String param = getBodyParam(point);
                Long tId = saveTask(asyncExec.value(), asyncExec.type(), TaskStatus.DOING.name(), param
                        , asyncExec.isNotice());
                //赋值任务id到bizdata
                setTaskId(point, tId);
                if (tId != null) {
                    // The holder lets the pool task read the id; a failed save leaves it at -1,
                    // which makes every updateTask call a no-op.
                    taskId.compareAndSet(-1, tId);
                }
            }
            //异步执行
            if (isAsync) {
                //保留请求上下文给子线程使用
                RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
                // Re-binds the same attributes as inheritable, so threads created from this
                // request thread can still see the request; this runs on the caller's thread, not
                // inside the task.
                RequestContextHolder.setRequestAttributes(requestAttributes, true);

                //异步任务
                final Future newFuture = asyncTaskExecExecutor.submit(() -> {
                    //将当主登录用户信息传如子线程中
                    LoginUserInfoHelper.setLoginUserInfoThreadLocal(loginUserInfo);
                    Object asyncObj = null;
                    // Starts as SUCCESS and turns to FAIL only when proceed or getTaskInfo throws;
                    // the finally records whichever it ends as.
                    TaskStatus result = TaskStatus.SUCCESS;
                    String errorMsg = null;
                    // getTaskInfo runs after proceed so it reads any name and count the method set
                    // on its TaskAware argument.
                    try {
                        //执行任务
                        asyncObj = point.proceed();
                        //获取任务名称和任务数
                        getTaskInfo(point, customTaskName, taskTotalCountStr);
                    } catch (Throwable throwable) {
                        errorMsg = throwable.getMessage();
                        result = TaskStatus.FAIL;
                        log.error("AsyncExecAspect.exePointCut.submit.ERROR", throwable);
                    } finally {
                        //更新任务状态
                        updateTask(taskId.get(), result.name(), JSON.toJSONString(asyncObj), errorMsg, startTime, customTaskName.toString(), taskTotalCountStr.toString());
                        // Clears the user so a reused pool thread does not carry it into its next
                        // task.
                        LoginUserInfoHelper.removeLoginUserInfoThreadLocal();
                        // Releases the repeat-submit lock as the task's last step, whether it
                        // succeeded or failed.
                        RedisHelper.getRedisTemplate().delete(redisKey.toString());
                    }
                    // Failures come back as a failed ApiResponse, so the future completes normally
                    // and carries the error message.
                    return result == TaskStatus.FAIL ? ApiResponse.failed(errorMsg) : asyncObj;
                });
                // Set only after submit returns; if submit throws, the outer finally still removes
                // the key.
                asyncTaskSubmitted = true;

                // timeOut=0 时不等待；否则使用系统设置的超时时间
                int timeOut = asyncExec.timeOut() == 0 ? 0 : (asyncExec.timeOut() != asyncTaskProperties.getTimeOut() ? asyncTaskProperties.getTimeOut() : asyncExec.timeOut());
                // The task's value is cast to ApiResponse, so a result of another type ends in the
                // Exception catch; with a wait of 0, get throws TimeoutException unless the task
                // has already finished.
                ApiResponse apiResponse = (ApiResponse) newFuture.get(timeOut, TimeUnit.SECONDS);
                //timeout=0 设置任务ID
                if (timeOut == 0) {
                    apiResponse.setTaskId(taskId.get());
                }
                return apiResponse;
            }
            //同步执行
            else {
                try {
                    // Only the synchronous path runs the method on the caller's thread, inside the
                    // request and the caller's own context.
                    syncObj = point.proceed();
                } catch (Throwable throwable) {
                    // The failure is recorded before rethrowing; the outer catches then turn an
                    // Exception into a failed response instead of letting it propagate.
                    updateTask(taskId.get(), TaskStatus.FAIL.name(), JSON.toJSONString(syncObj), throwable.getMessage(), startTime, customTaskName.toString(), taskTotalCountStr.toString());
                    throw throwable;
                }
                // 更新任务状态
                updateTask(taskId.get(), TaskStatus.SUCCESS.name(), JSON.toJSONString(syncObj), "", startTime, customTaskName.toString(), taskTotalCountStr.toString());
                return syncObj;
            }
        } catch (ExecutionException e) {
            // get wraps only what the task throws outside its own catch: from setting the login
            // user or from its finally block, such as updateTask or the Redis delete.
            log.error("AsyncExecAspect.ExecutionException.taskName={}", asyncExec.value(), e);
            return ApiResponse.failed(e.getMessage());
        } catch (TimeoutException e) {
            // The pool task keeps running after this; it still updates the record and deletes the
            // Redis key when it ends.
            log.error("AsyncExecAspect.TimeoutException.taskName1={}", asyncExec.value(), e.getMessage());
            //执行时间过长，返回任务Id给前台,timeOut=0时触发
            if (asyncExec.timeOut() == 0) {
                ApiResponse apiResponse = ApiResponse.success();
                log.error("AsyncExecAspect.TimeoutException.taskName2");
                apiResponse.setTaskId(taskId.get());
                return apiResponse;
            } else {
                log.error("AsyncExecAspect.TimeoutException.taskName3");
                // Turns the key prefix "valsalin:sys:async:task:" into
                // "valsalin:sys:async:process:", e.g. "valsalin:sys:async:process:12_345" for user
                // 12 and hash 345.
                String taskKey = StringUtils.replace(redisKey.toString(), "task", "process");
                // The reply carries the renamed key together with the task id.
                ApiResponse apiResponse = ApiResponse.failed(taskKey, "执行时间较长，转异步处理中。");
                apiResponse.setTaskId(taskId.get());
                return apiResponse;
            }
        } catch (Exception e) {
            log.error("AsyncExecAspect.Exception.taskName={}", asyncExec.value(), e);
            return ApiResponse.failed(e.getMessage());
        } catch (Throwable throwable) {
            // A Throwable that is not an Exception, such as an Error rethrown by the synchronous
            // path, is only logged and falls through to the empty failed response below.
            log.error("AsyncExecAspect.throwable.taskName={}", asyncExec.value(), throwable);
        } finally {

            //一次请求任务，执行完成后，清除redis key
            if (!asyncTaskSubmitted) {
                RedisHelper.getRedisTemplate().delete(redisKey.toString());
            }
        }
        return ApiResponse.failed("");
    }

    /**
     * 获取任务名称和任务数
     */
    private void getTaskInfo(ProceedingJoinPoint point, StringBuilder customTaskName, StringBuilder taskTotalCountStr) {
        // Uses the overload that reflects over the arguments; an empty result leaves both builders
        // untouched.
        JSONObject taskInfo = getTaskInfo(point);
        if (StringUtils.isNotBlank(taskInfo.getString(TASK_NAME))) {
            customTaskName.append(taskInfo.getString(TASK_NAME));
        }
        // A missing count leaves the builder empty, which updateTask treats as no count.
        if (taskInfo.getLong(TASK_TOTAL_COUNT) != null) {
            taskTotalCountStr.append(taskInfo.getLong(TASK_TOTAL_COUNT));
        }
    }

    /**
     * Builds the lock key from the current operator's user id and the absolute hash of
     * "class$$method", hands it back through redisKeyBuilder and claims it in Redis. User 7 on a
     * method hashing to 1024 locks valsalin:sys:async:task:7_1024, so neither the same user on
     * another method nor another user on this one is blocked.
     */
    public boolean checkIsRepeatSubmit(ProceedingJoinPoint point, AsyncExec asyncExec, StringBuilder redisKeyBuilder) {
        MethodSignature signature = (MethodSignature) point.getSignature();
        Method method = signature.getMethod();
        String className = method.getDeclaringClass().getName();
        String methodName = method.getName();
        String classMethodName = String.format("%s$$%s", className, methodName);
        //类和方法作为唯一标识
        int hashCode = Math.abs(classMethodName.hashCode());
        //当前操作人
        BizOperatorInfo bizOperatorInfo = bizOperatorService.selectCurrentBizOperator();
        String redisSuffix = String.format("%d_%d", bizOperatorInfo.getUserId(), hashCode);
        String redisKey = buildAsyncTaskRedisKey(redisSuffix);
        //用于返回redisKey
        redisKeyBuilder.append(redisKey);
        // The 600000-second expiry (about 6.9 days) only bounds a key whose finally never ran.
        // Normally the key is deleted when the call, or the task it hands to the pool, ends.
        // Check and set are one atomic Redis call.
        boolean hasRedisKey = !Boolean.TRUE.equals(RedisHelper.getRedisTemplate().opsForValue().setIfAbsent(redisKey, "1", 600000L, TimeUnit.SECONDS));
        // True when setIfAbsent returned false or null, so only a confirmed set lets the call
        // through.
        if (hasRedisKey) {
            return true;
        }
        return false;
    }

    private String buildAsyncTaskRedisKey(String redisSuffix) {
        return "valsalin:sys:async:task:" + redisSuffix;
    }

    /**
     * Creates the task record and returns its data id, or null when the call fails or returns
     * nothing, which later makes updates skip.
     */
    private Long saveTask(String taskName, String type, String status, String parameter, boolean isNotice) {
        TaskSaveDto taskSaveDto = new TaskSaveDto();
        taskSaveDto.setName(taskName);
        //操作类型
        taskSaveDto.setOperateType(type);
        taskSaveDto.setStatus(status);
        taskSaveDto.setRequestParam(parameter);
        // When notice is off the flag is left unset rather than set to 0.
        if (isNotice) {
            taskSaveDto.setIsNotice(1);
        }
        ApiResponse<SaveDynamicFormDataResponse> responseApiResponse = taskApi.saveTask(taskSaveDto);
        if (responseApiResponse != null && responseApiResponse.isSuccess()) {
            return responseApiResponse.getContent().getDataId();
        }
        return null;
    }

    /**
     * Does nothing for a null id or the -1 placeholder that means no saved task. It reads the
     * record first and updates only if that read succeeds, using the stored record's id.
     */
    private void updateTask(Long taskId, String status, String result, String errorDesc, long startTime, String taskName, String taskTotalCount) {
        if (Objects.isNull(taskId) || taskId == -1) {
            return;
        }
        final ApiResponse<TaskVO> response = taskApi.getById(taskId);
        if (response != null && response.isSuccess()) {
            // Measured from the advice's start, so it includes time spent waiting in the pool:
            // started at 1000 ms, now 4500 ms, gives 3500.
            long durationTime = System.currentTimeMillis() - startTime;
            final TaskVO taskVO = response.getContent();
            TaskSaveDto taskSaveDto = new TaskSaveDto();
            taskSaveDto.setStatus(status);
            taskSaveDto.setId(taskVO.getId());
            try {
                // result is the JSON of the method's return value; its content field becomes the
                // stored result, and if parsing or reading throws, the error text is stored
                // instead.
                final JSONObject resultJsonObj = JSONObject.parseObject(result);
                taskSaveDto.setResult(resultJsonObj.getString("content"));
            } catch (Exception e) {
                taskSaveDto.setResult(errorDesc);
            }
            taskSaveDto.setErrorDesc(errorDesc);
            //任务耗时
            taskSaveDto.setTaskDuration(durationTime);
            if (StringUtils.isNotBlank(taskName)) {
                taskSaveDto.setName(taskName);
            }
            // The literal "null" is rejected along with blank text before Long.valueOf parses the
            // count.
            if (StringUtils.isNotBlank(taskTotalCount) && !StringUtils.equalsIgnoreCase(taskTotalCount, "null")) {
                taskSaveDto.setTotalRowCount(Long.valueOf(taskTotalCount));
            }
            // Only SUCCESS marks the record complete; FAIL leaves finish rate and finish flag
            // unset.
            if (StringUtils.equalsIgnoreCase(TaskStatus.SUCCESS.name(), status)) {
                taskSaveDto.setFinishRate(100);
                taskSaveDto.setAllFinish(1);
            }
            taskApi.updateTask(taskSaveDto);
        }
    }


    /**
     * 获取任务名称和任务数
     * <p>
     * 业务数据实现TaskAware接口时，
     * 读取任务名称和任务全部数量。
     *
     * @param joinPoint cutpoint
     * @return taskName & taskTotalCount
     */
    private JSONObject getTaskInfo(ProceedingJoinPoint joinPoint) {
        // Scans every argument; each TaskAware one overwrites what earlier ones put, so with two
        // such arguments the last wins. A reflection error is logged and whatever was collected so
        // far is returned.
        JSONObject infoObj = new JSONObject();
        try {
            Object[] objs = joinPoint.getArgs();
            for (int i = 0; i < objs.length; i++) {
                if (objs[i] instanceof TaskAware) {
                    // Looking the method up on the interface and invoking it on the argument runs
                    // the argument's own implementation.
                    Method getTaskNameMethod = ReflectUtil.getMethod(TaskAware.class, "getTaskName");
                    if (getTaskNameMethod != null) {
                        String taskName = (String) ReflectUtil.invoke(objs[i], getTaskNameMethod);
                        infoObj.put(TASK_NAME, taskName);
                    }
                    Method getTaskTotalCountMethod = ReflectUtil.getMethod(TaskAware.class, "getTaskTotalCount");
                    if (getTaskTotalCountMethod != null) {
                        Long taskTotalCount = (Long) ReflectUtil.invoke(objs[i], getTaskTotalCountMethod);
                        infoObj.put(TASK_TOTAL_COUNT, taskTotalCount);
                    }
                }
            }
        } catch (Exception e) {
            log.error("AsyncExecAspect.getTaskName.ERROR", e);
        }
        return infoObj;
    }

    /**
     * 设置任务Id
     * <p>
     * 业务数据（或ApiRequest中的jsonData）实现TaskAware接口时，
     * 设置任务Id到业务数据中。
     *
     * @param joinPoint cutpoint
     * @param taskId    taskId
     */
    private void setTaskId(ProceedingJoinPoint joinPoint, Long taskId) {
        // Direct TaskAware arguments and TaskAware jsonData inside an ApiRequest both receive the
        // id; a null id from a failed save is passed as it is.
        try {
            Object[] objs = joinPoint.getArgs();
            for (int i = 0; i < objs.length; i++) {
                if (objs[i] instanceof TaskAware) {
                    setTaskId(taskId, objs[i]);
                } else if (objs[i] instanceof ApiRequest) {
                    // jsonData is read by field name through reflection rather than through a
                    // getter.
                    Object jsonData = ReflectUtil.getFieldValue(objs[i], "jsonData");
                    if (jsonData != null && jsonData instanceof TaskAware) {
                        setTaskId(taskId, jsonData);
                    }
                }
            }
        } catch (Exception e) {
            log.error("AsyncExecAspect.setTaskId.ERROR", e);
        }
    }

    private static void setTaskId(Long taskId, Object obj) {
        // Looked up on the TaskAware interface with a Long parameter, so any implementing argument
        // accepts it.
        Method setTaskIdMethod = ReflectUtil.getMethod(TaskAware.class, "setTaskId", Long.class);
        if (setTaskIdMethod != null) {
            ReflectUtil.invoke(obj, setTaskIdMethod, taskId);
        }
    }

    /**
     * 获取任务来源
     */
    private String getTaskUrl() {
        // With no request bound to the thread, attributes is null, getRequest throws, and the
        // error is logged and an empty string returned.
        try {
            ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            HttpServletRequest request = attributes.getRequest();
            String url = request.getRequestURI();
            log.info("getTaskUrl()={}", url);
            return url;
        } catch (Exception e) {
            log.error("AsyncExecAspect.getTaskUrl.error", e);
            return "";
        }
    }

    /**
     * 获取方法参数
     *
     * @return json参数
     */
    private String getBodyParam(ProceedingJoinPoint joinPoint) {
        // Maps each parameter name to its argument, skipping data binders and the servlet
        // response, and serialises the map with fastjson. For (HttpServletResponse response, Dto
        // dto) it yields {"dto":{...}}; with no kept arguments, or on any error, it returns an
        // empty string.
        String bodyParam = "";
        try {
            Object[] objs = joinPoint.getArgs();
            String[] argNames = ((MethodSignature) joinPoint.getSignature()).getParameterNames();
            Map<String, Object> paramMap = new HashMap<>();
            for (int i = 0; i < objs.length; i++) {
                //不接收该两种类型参数
                if (objs[i] instanceof ExtendedServletRequestDataBinder) {
                    continue;
                }
                if (objs[i] instanceof HttpServletResponse) {
                    continue;
                }
                paramMap.put(argNames[i], objs[i]);
            }
            if (paramMap.size() > 0) {
                bodyParam = JSON.toJSONString(paramMap);
            }
        } catch (Exception e) {
            log.error("AsyncExecAspect.getBodyParam.ERROR", e);
        }
        return bodyParam;
    }

    /**
     * Returns the path part of the current request URI, or an empty string when no request is
     * bound.
     */
    private String getUrl() {
        String requestUri = "";
        HttpServletRequest request = getRequest();
        if (request != null) {
            requestUri = URLUtil.getPath(request.getRequestURI());
        }
        return requestUri;
    }

    /**
     * Returns null instead of throwing when no request attributes are bound to this thread.
     */
    private HttpServletRequest getRequest() {
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        if (requestAttributes != null) {
            return ((ServletRequestAttributes) requestAttributes).getRequest();
        }
        return null;
    }
}
