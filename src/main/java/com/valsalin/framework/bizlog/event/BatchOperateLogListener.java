/*
 * Saves business logs for a batch operation, running on the "commonPoolTaskExecutor" executor
 * after a BatchOperateLogEvent is published. It reads three lists from the event's source map,
 * pairs each original database row with the updated object that has the same id, and hands each
 * pair to BizLogWrapperService.saveBizLog. Each inserted object goes to saveInsertBizLog. Before
 * pairing, it looks up the updated class's field whose BizLogField marks it as the master-table
 * id, caches that field's name per class, and copies the row's value into that field when the
 * object lacks it. Any exception is logged, not rethrown.
 */
package com.valsalin.framework.bizlog.event;

import cn.hutool.core.annotation.AnnotationUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.valsalin.framework.bizlog.service.BizLogWrapperService;
import com.valsalin.framework.model.BaseDo;
import com.valsalin.framework.model.anntation.BizLogField;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class BatchOperateLogListener {

	private static final Logger log = LoggerFactory.getLogger(BatchOperateLogListener.class);

	@Autowired
	private BizLogWrapperService bizLogWrapperService;

	/**
	 * Maps a class to the name of its master-table id field. An empty string is stored when none
	 * is found, but a blank entry counts as a miss, so such classes are scanned again on every
	 * event.
	 */
	private Map<Class, String> masterTableFieldMap = new ConcurrentHashMap<>();
	@Async("commonPoolTaskExecutor")
	@Order
	@EventListener(BatchOperateLogEvent.class)
	public void saveBatchLog(BatchOperateLogEvent event) {
		try {
			// The source must be a Map; any other type throws ClassCastException, which the catch
			// below logs.
			Map<String, Object> map = (Map<String, Object>) event.getSource();
			List<JSONObject> originalDbDataList = map.get("originalDbDataList") != null ? (List<JSONObject>) map.get("originalDbDataList") : new ArrayList<>();
			List<BaseDo> updatedDataList = map.get("updatedDataList") != null ? (List<BaseDo>) map.get("updatedDataList") : new ArrayList<>();
			List<BaseDo> insertDataList = map.get("insertDataList") != null ? (List<BaseDo>) map.get("insertDataList") : new ArrayList<>();
			Field foreignColumn = null;
			String foreignColumnName = null;
			// Only the first updated element's class is inspected, and the field found there is
			// then used for every updated element.
			if (CollUtil.isNotEmpty(updatedDataList)) {
				BaseDo baseModel = updatedDataList.get(0);
				Class<? extends BaseDo> clazz = baseModel.getClass();
				if(StringUtils.isNotBlank(masterTableFieldMap.get(clazz))){
					foreignColumnName = masterTableFieldMap.get(clazz);
					foreignColumn = ReflectUtil.getField(clazz,foreignColumnName);
				}else{
					Field[] fields = clazz.getDeclaredFields();
					boolean isFindMasterField = false;
					// The loop does not stop at a match, so if several fields are annotated, the
					// last one scanned wins.
					for (Field field : fields) {
						BizLogField logField = AnnotationUtil.getAnnotation(field,BizLogField.class);
						if(ObjectUtil.isNotNull(logField) && logField.isMasterTableIdField()){
							foreignColumn = field;
							foreignColumnName = field.getName();
							masterTableFieldMap.put(clazz,field.getName());
							isFindMasterField = true;
						}
					}
					if(!isFindMasterField){
						masterTableFieldMap.put(clazz,"");
					}
				}
			}

			for (JSONObject oldModel : originalDbDataList) {
				// The first updated object whose id equals the row's "id" is chosen; rows with no
				// match produce no log.
				Optional<BaseDo> baseModelOptional = updatedDataList.stream().filter(x -> ObjectUtil.equals(x.getId(), oldModel.get("id"))).findFirst();
				if (baseModelOptional.isPresent()) {
					BaseDo baseModel = baseModelOptional.get();
					if(ObjectUtil.isNotNull(foreignColumn)) {
						Long id = oldModel.getLong(foreignColumnName);
						// When the camel-case key is absent or 0, the underscore key is tried
						// instead, e.g. "orderId" becomes "order_id". The variable itself is
						// reassigned, so later rows use the underscore form directly.
						if(id == null || id == 0) {
							foreignColumnName = StrUtil.toUnderlineCase(foreignColumnName);
							id = oldModel.getLong(foreignColumnName);
						}
						Long foreignColumnId = (Long)ReflectUtil.getFieldValue(baseModel,foreignColumn);
						// A value already set on the updated object is kept; only a null one is
						// filled from the original row.
						if(ObjectUtil.isNull(foreignColumnId)) {
							ReflectUtil.setFieldValue(baseModel, foreignColumn, id);
						}
					}
					bizLogWrapperService.saveBizLog(baseModel, oldModel);
				}
			}
			// Inserts are logged whether or not any updates were present.
			for (BaseDo newObj : insertDataList) {
				bizLogWrapperService.saveInsertBizLog(newObj);
			}
		} catch (Exception e) {
			log.error("BatchOperateLogListener.saveBatchLog.error", e);
		}

	}
}
