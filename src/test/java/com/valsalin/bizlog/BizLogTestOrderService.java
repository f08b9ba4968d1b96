/*
 * Spring service over the test order mapper where each method carries one kind of business-log
 * annotation, so tests can trigger logging by calling the bean. deleteOrders deletes by id list
 * under the delete-log annotation bound to the entity class, and audit updates by id under an
 * extra operation code. approve fills LogRecordContext with an inner log and the after-state
 * variable, and cancel always throws so the failure path can be observed.
 */
package com.valsalin.bizlog;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.valsalin.bizlog.mapper.BizLogTestOrderMapper;
import com.valsalin.framework.bizlog.annotation.BizDelLogExecute;
import com.valsalin.framework.bizlog.annotation.BizLogExtra;
import com.valsalin.framework.bizlog.annotation.LogAnnotation;
import com.valsalin.framework.bizlog.context.LogRecordContext;
import com.valsalin.framework.bizlog.entity.InnerLog;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Host bean of the business-log tests: batch saves (IService), annotated delete, labelled update and @LogAnnotation methods.
 */
@Service
public class BizLogTestOrderService extends ServiceImpl<BizLogTestOrderMapper, BizLogTestOrder> {

    @BizDelLogExecute(baseDoClass = BizLogTestOrder.class)
    public void deleteOrders(List<Long> ids) {
        baseMapper.deleteByIds(ids);
    }

    @BizLogExtra(operationCode = "AUDIT", operationDesc = "审核")
    public void audit(BizLogTestOrder order) {
        baseMapper.updateById(order);
    }

    /**
     * Puts the new states keyed by id as variable "after"; adds one inner log for innerId.
     */
    @LogAnnotation(bizType = "bizlog_test", value = "审核", id = "#{#ids}", beforeData = "#{#before}", afterData = "#{#after}")
    public String approve(List<Long> ids, String before, Long innerId) {
        JSONObject after = new JSONObject();
        // Example: ids [7, 8] give {"7":{"state":"approved"},"8":{"state":"approved"}}; a repeated
        // id rewrites its own key and an empty list gives {}.
        ids.forEach(id -> after.put(String.valueOf(id), new JSONObject().fluentPut("state", "approved")));
        InnerLog innerLog = new InnerLog();
        innerLog.setId(innerId);
        innerLog.setType("bizlog_inner");
        innerLog.setTitle("内部日志");
        // Built by hand: innerId 9 gives {"9":{"state":"inner"}}.
        innerLog.setAfterData("{\"" + innerId + "\":{\"state\":\"inner\"}}");
        LogRecordContext.putInnerLog(innerLog);
        LogRecordContext.putVariable("after", after.toJSONString());
        // The returned text is the same JSON that was stored as the variable.
        return after.toJSONString();
    }

    @LogAnnotation(bizType = "bizlog_test", value = "作废", id = "#{#id}", beforeData = "#{#id}")
    public void cancel(Long id) {
        // Throws on every call with the id in the message, so nothing is ever returned.
        throw new IllegalStateException("cancel failed " + id);
    }
}
