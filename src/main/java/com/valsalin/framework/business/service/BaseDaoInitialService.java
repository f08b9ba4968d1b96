/*
 * Stamps audit and ownership system fields onto an entity or a dynamic-form JSON map before it is
 * written. The operator comes from BizOperatorService unless the caller passes one. Each
 * single-argument method looks up the current operator and delegates to its two-argument overload,
 * so all field rules live in the overloads. Insert methods fill only fields that are still unset,
 * update methods overwrite, and the JSON insert path ends by running the JSON update path on the
 * same map.
 */
package com.valsalin.framework.business.service;

import com.alibaba.fastjson.JSONObject;
import com.valsalin.framework.business.model.BizOperatorInfo;
import com.valsalin.framework.model.BaseDo;

import java.util.Date;

import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 统一赋值公式：<br>
 * 一、insert公式<br>
 * System字段若未提交，则赋为当前操作人员信息及当前时间<br>
 * sys_company_id, sys_depart_id, create_time, create_user_id, create_user_name, owner_user_id, owner_user_name<br>
 * update_time, update_user_id, update_user_name<br>
 * 二、update公式<br>
 * System字段统一会赋值，且强制赋值，update_time, update_user_id, update_user_name<br>
 */
@Component
public class BaseDaoInitialService {

    /**
     * Supplies the current operator to every overload that is not handed one; each such call does
     * its own lookup.
     */
    private final BizOperatorService bizOperatorService;

    @Autowired
    public BaseDaoInitialService(BizOperatorService bizOperatorService) {
        this.bizOperatorService = bizOperatorService;
    }

    public void initialInsertBaseDaoSystemValue(BaseDo baseDoValue) {

        BizOperatorInfo bizOperator = bizOperatorService.selectCurrentBizOperator();

        initialInsertBaseDaoSystemValue(baseDoValue, bizOperator);
    }

    /**
     * Fills only unset fields, so values the caller already set on the entity survive. An id
     * counts as unset when null or not positive, and a time only when null. For example,
     * sysCompanyId 0 becomes the operator's company id, while 5 is kept.
     */
    public void initialInsertBaseDaoSystemValue(BaseDo baseDoValue, BizOperatorInfo bizOperator) {
        if (baseDoValue.getSysCompanyId() == null || baseDoValue.getSysCompanyId() <= 0) {
            baseDoValue.setSysCompanyId(bizOperator.getCompanyId());
        }
        if (baseDoValue.getSysDepartId() == null || baseDoValue.getSysDepartId() <= 0) {
            baseDoValue.setSysDepartId(bizOperator.getDepartId());
        }

        if (baseDoValue.getCreateTime() == null) {
            baseDoValue.setCreateTime(new Date());
        }
        // Creator and owner are filled together and keyed only on the creator id, so an entity
        // arriving with a creator id keeps whatever owner fields it already had.
        if (baseDoValue.getCreateUserId() == null || baseDoValue.getCreateUserId() <= 0) {
            baseDoValue.setCreateUserId(bizOperator.getUserId());
            baseDoValue.setCreateUserName(bizOperator.getFullName());
            baseDoValue.setOwnerUserId(bizOperator.getUserId());
            baseDoValue.setOwnerUserName(bizOperator.getFullName());
        }

        if (baseDoValue.getUpdateTime() == null) {
            baseDoValue.setUpdateTime(new Date());
        }
        if (baseDoValue.getUpdateUserId() == null || baseDoValue.getUpdateUserId() <= 0) {
            baseDoValue.setUpdateUserId(bizOperator.getUserId());
            baseDoValue.setUpdateUserName(bizOperator.getFullName());
        }
    }

    public void initialUpdateBaseDaoSystemValue(BaseDo baseDoValue) {
        BizOperatorInfo bizOperator = bizOperatorService.selectCurrentBizOperator();
        initialUpdateBaseDaoSystemValue(baseDoValue, bizOperator);
    }

    /**
     * Overwrites the three update fields whatever the entity holds, and leaves every create and
     * ownership field untouched.
     */
    public void initialUpdateBaseDaoSystemValue(BaseDo baseDoValue, BizOperatorInfo bizOperator) {
        baseDoValue.setUpdateTime(new Date());
        baseDoValue.setUpdateUserId(bizOperator.getUserId());
        baseDoValue.setUpdateUserName(bizOperator.getFullName());
    }

    // -----------以下是动态表单使用的JSONObject相关方法------------
    public void initialInsertJsonSystemValue(JSONObject dynamicFormJson) {
        BizOperatorInfo bizOperator = bizOperatorService.selectCurrentBizOperator();
        initialInsertJsonSystemValue(dynamicFormJson, bizOperator);
    }

    public void initialInsertJsonSystemValue(JSONObject dynamicFormJson, BizOperatorInfo bizOperator) {
        // Unlike the entity path, a key counts as unset only when absent or mapped to null, so a
        // present 0 is kept.
        if (!dynamicFormJson.containsKey("sys_company_id") || dynamicFormJson.get("sys_company_id") == null) {
            dynamicFormJson.put("sys_company_id", bizOperator.getCompanyId());
        }
        if (!dynamicFormJson.containsKey("sys_depart_id") || dynamicFormJson.get("sys_depart_id") == null) {
            dynamicFormJson.put("sys_depart_id", bizOperator.getDepartId());
        }

        if (!dynamicFormJson.containsKey("create_time") || dynamicFormJson.get("create_time") == null) {
            // Times go in as strings in yyyy-MM-dd HH:mm:ss form, not as Date objects as on the
            // entity path.
            dynamicFormJson.put("create_time", FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format(new Date()));
        }
        if (!dynamicFormJson.containsKey("create_user_id") || dynamicFormJson.get("create_user_id") == null) {
            dynamicFormJson.put("create_user_id", bizOperator.getUserId());
            dynamicFormJson.put("create_user_name", bizOperator.getFullName());
            dynamicFormJson.put("owner_user_id", bizOperator.getUserId());
            dynamicFormJson.put("owner_user_name", bizOperator.getFullName());
        }

       // On insert, any update_time or update_user_id key already in the map is overwritten rather
       // than kept.
       this.initialUpdateJsonSystemValue(dynamicFormJson, bizOperator);
    }

    /**
     * Writes only keys that already exist in the map: a form without update_time gets no time, and
     * update_user_name is written only when update_user_id is present.
     */
    public void initialUpdateJsonSystemValue(JSONObject dynamicFormJson, BizOperatorInfo bizOperator) {
        if (dynamicFormJson.containsKey("update_time")) {
            dynamicFormJson.put("update_time", FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format(new Date()));
        }
        if (dynamicFormJson.containsKey("update_user_id")) {
            dynamicFormJson.put("update_user_id", bizOperator.getUserId());
            dynamicFormJson.put("update_user_name", bizOperator.getFullName());
        }
    }

    public void initialUpdateJsonSystemValue(JSONObject dynamicFormJson) {
        BizOperatorInfo bizOperator = bizOperatorService.selectCurrentBizOperator();
        initialUpdateJsonSystemValue(dynamicFormJson, bizOperator);
    }
}
