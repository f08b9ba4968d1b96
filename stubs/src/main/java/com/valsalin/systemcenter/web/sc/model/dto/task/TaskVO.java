// Stand-in for the system-center task view (outside product): 003 reads getId(); the stored fields let callers read the task state.
package com.valsalin.systemcenter.web.sc.model.dto.task;

import com.valsalin.systemcenter.web.sc.api.model.vo.task.TaskSaveDto;

public class TaskVO extends TaskSaveDto {
}
