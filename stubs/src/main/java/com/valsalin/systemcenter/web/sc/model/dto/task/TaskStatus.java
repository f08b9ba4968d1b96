// Stand-in for the system-center task status (outside product): the states 003 stores by name().
package com.valsalin.systemcenter.web.sc.model.dto.task;

public enum TaskStatus {
    DOING,
    SUCCESS,
    FAIL
}
