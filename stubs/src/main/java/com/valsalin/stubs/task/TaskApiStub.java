// Stand-in for the system-center task service behind ITaskApi (003 @AsyncExec): tasks kept in memory, ids counted up.
package com.valsalin.stubs.task;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.bean.copier.CopyOptions;

import com.valsalin.dynamicform.model.response.SaveDynamicFormDataResponse;
import com.valsalin.framework.api.model.ApiResponse;
import com.valsalin.systemcenter.web.sc.api.ITaskApi;
import com.valsalin.systemcenter.web.sc.api.model.vo.task.TaskSaveDto;
import com.valsalin.systemcenter.web.sc.model.dto.task.TaskVO;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Component;

/**
 * saveTask numbers tasks from 1. updateTask copies only non-null fields into the stored task,
 * while getById returns a copy; both hold the task's lock, so a reader does not see an update half
 * applied.
 */
@Component
public class TaskApiStub implements ITaskApi {

    private final Map<Long, TaskVO> tasks = new ConcurrentHashMap<>();

    private final AtomicLong sequence = new AtomicLong();

    @Override
    public ApiResponse<SaveDynamicFormDataResponse> saveTask(TaskSaveDto taskSaveDto) {
        TaskVO task = BeanUtil.copyProperties(taskSaveDto, TaskVO.class);
        task.setId(sequence.incrementAndGet());
        tasks.put(task.getId(), task);
        return ApiResponse.success(new SaveDynamicFormDataResponse(task.getId()));
    }

    @Override
    public ApiResponse<TaskVO> getById(Long taskId) {
        TaskVO task = taskId == null ? null : tasks.get(taskId);
        if (task == null) {
            return ApiResponse.failed("任务不存在: " + taskId);
        }
        synchronized (task) {
            return ApiResponse.success(BeanUtil.copyProperties(task, TaskVO.class));
        }
    }

    @Override
    public ApiResponse<?> updateTask(TaskSaveDto taskSaveDto) {
        TaskVO task = taskSaveDto.getId() == null ? null : tasks.get(taskSaveDto.getId());
        if (task == null) {
            return ApiResponse.failed("任务不存在: " + taskSaveDto.getId());
        }
        synchronized (task) {
            BeanUtil.copyProperties(taskSaveDto, task, CopyOptions.create().ignoreNullValue());
        }
        return ApiResponse.success();
    }
}
