/*
 * Handles BusinessLogEvent by taking its list of BusinessLog, keeping those with a non-blank
 * title, giving each kept one an id from the sequence named in BizLogProperties, then inserting
 * them in one batch call.
 */
package com.valsalin.framework.bizlog.event;

import com.valsalin.framework.bizlog.config.BizLogProperties;
import com.valsalin.framework.bizlog.entity.BusinessLog;
import com.valsalin.framework.bizlog.service.BusinessLogService;
import com.valsalin.framework.sequence.IdSequenceGenerator;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 *  同步更新db日志
 *
 */
@Component
public class BusinessLogListener {

	private static final Logger log = LoggerFactory.getLogger(BusinessLogListener.class);

	@Autowired
	private BusinessLogService businessLogService;

	@Autowired
	private IdSequenceGenerator idSequenceGenerator;

	@Autowired
	private BizLogProperties logProperties;

	@Order
	@EventListener(BusinessLogEvent.class)
	public void saveBusinessLog(BusinessLogEvent event){
		// The event source must be a List of BusinessLog; filtering builds a new list, but the
		// kept objects are the same ones, so setId changes objects the publisher also holds.
		List<BusinessLog> businessLogList = (List<BusinessLog>) event.getSource();
		//title是必填
		businessLogList = businessLogList.stream().filter(x -> StringUtils.isNotBlank(x.getTitle())).collect(Collectors.toList());
		String tableSequenceKey = logProperties.getTableSequenceKey();
		// Only logs that passed the title filter get an id from the tableSequenceKey sequence; the
		// rest are dropped.
		for(BusinessLog orderLog : businessLogList){
			// One generateId call per kept log, so three titled logs draw three ids.
			long orderInfoId = idSequenceGenerator.generateId(tableSequenceKey);
			orderLog.setId(orderInfoId);
		}
		// Called even when the filter leaves the list empty.
		businessLogService.batchInsert(businessLogList);
	}

}
