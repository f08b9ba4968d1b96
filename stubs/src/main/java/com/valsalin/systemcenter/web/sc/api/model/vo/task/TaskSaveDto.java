// Stand-in for the system-center task save DTO (outside product): the fields 003 writes.
package com.valsalin.systemcenter.web.sc.api.model.vo.task;

import lombok.Data;

@Data
public class TaskSaveDto {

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
