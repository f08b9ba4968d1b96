// Stand-in for the system-center task API (outside product, not served by any registry): only the members 003 calls.
package com.valsalin.systemcenter.web.sc.api;

import com.valsalin.dynamicform.model.response.SaveDynamicFormDataResponse;
import com.valsalin.framework.api.model.ApiResponse;
import com.valsalin.systemcenter.web.sc.api.model.vo.task.TaskSaveDto;
import com.valsalin.systemcenter.web.sc.model.dto.task.TaskVO;

public interface ITaskApi {

    ApiResponse<SaveDynamicFormDataResponse> saveTask(TaskSaveDto taskSaveDto);

    ApiResponse<TaskVO> getById(Long taskId);

    ApiResponse<?> updateTask(TaskSaveDto taskSaveDto);
}
