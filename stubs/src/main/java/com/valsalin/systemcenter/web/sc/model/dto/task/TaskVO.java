// Stand-in for the system-center task view (outside product): 003 reads getId(); the stored fields let callers read the task state.
package com.valsalin.systemcenter.web.sc.model.dto.task;

import lombok.Data;

@Data
public class TaskVO {

    private Long id;

    private String name;

    private String operateType;

    private String status;

    private String requestParam;

    private Integer isNotice;

    private String result;

    private String errorDesc;

    private Long taskDuration;

    private Long totalRowCount;

    private Integer finishRate;

    private Integer allFinish;
}
