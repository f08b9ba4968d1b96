/*
 * Spring event whose source is the list of BusinessLog records to be stored.
 */
package com.valsalin.framework.bizlog.event;

import com.valsalin.framework.bizlog.entity.BusinessLog;

import java.util.List;

import org.springframework.context.ApplicationEvent;

/**
 *  db日志存储
 */
public class BusinessLogEvent extends ApplicationEvent {

	public BusinessLogEvent(List<BusinessLog> source) {
		super(source);
	}
}
