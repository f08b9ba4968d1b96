/*
 * Keeps per-thread business-log state: a map of named variables and a list of InnerLog entries.
 * Each lives in an InheritableThreadLocal, so a thread started from the current one gets its own
 * copy of the parent's map or list. putVariable and putInnerLog create the container on first use.
 * putInnerLog also fills the entry's user-name fields before appending it. The getters return the
 * live per-thread collection, and clear empties both collections but leaves them attached to the
 * thread.
 */
package com.valsalin.framework.bizlog.context;

import com.valsalin.framework.auth.GateWayWebAuthService;
import com.valsalin.framework.auth.model.LoginUserInfo;
import com.valsalin.framework.bizlog.entity.InnerLog;
import com.valsalin.framework.business.service.BaseDaoInitialService;
import com.valsalin.framework.util.ApplicationContextHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
public class LogRecordContext {

    private static final Logger log = LoggerFactory.getLogger(LogRecordContext.class);

    /**
     * When a child thread is created, it receives a shallow copy of the parent's map, so later
     * puts in either thread do not show up in the other, though the value objects themselves are
     * shared.
     */
    private static final InheritableThreadLocal<Map<String, Object>> variableMap = new InheritableThreadLocal<Map<String, Object>>() {
        @Override
        protected Map<String, Object> childValue(Map<String, Object> parentValue) {
            return parentValue == null ? null : new HashMap<>(parentValue);
        }
    };

    /**
     * Same copy-on-inherit rule as the variable map: a child thread starts with its own list
     * holding the parent's entries at creation time.
     */
    private static final InheritableThreadLocal<List<InnerLog>> innerLoglist = new InheritableThreadLocal<List<InnerLog>>() {
        @Override
        protected List<InnerLog> childValue(List<InnerLog> parentValue) {
            return parentValue == null ? null : new ArrayList<>(parentValue);
        }
    };

    /**
     * A later put with the same name overwrites the earlier value in this thread's map.
     */
    public static void putVariable(String name, Object value) {
        if (variableMap.get() == null) {
            HashMap<String, Object> map = new HashMap<>();
            map.put(name, value);
            variableMap.set(map);
        }
        variableMap.get().put(name, value);
    }

    public static void putInnerLog(InnerLog innerLog) {
        if (innerLoglist.get() == null) {
            List<InnerLog> innerLogList = new ArrayList<>();
            innerLoglist.set(innerLogList);
        }

        // The beans are looked up by name on every call; when no gateway auth service bean is
        // returned, the entry's user fields are left exactly as the caller set them.
        GateWayWebAuthService gateWayWebAuthService=(GateWayWebAuthService) ApplicationContextHelper.getBean("gateWayWebAuthService");
        if(gateWayWebAuthService!=null){
            LoginUserInfo loginUserInfo=gateWayWebAuthService.getCurrentLoginUserInfo();
            BaseDaoInitialService baseDaoInitialService= (BaseDaoInitialService) ApplicationContextHelper.getBean("baseDaoInitialService");
            if(baseDaoInitialService==null || loginUserInfo==null ){//获取不到初始化服务或者登录用户信息为空
                // Fallback path: a non-blank createUserName on the entry is copied into the owner
                // and update names; otherwise all three get one fixed default name.
                if(StringUtils.isNotBlank(innerLog.getCreateUserName())){
                    innerLog.setCreateUserName(innerLog.getCreateUserName());
                    innerLog.setOwnerUserName(innerLog.getCreateUserName());
                    innerLog.setUpdateUserName(innerLog.getCreateUserName());
                }
                else {
                    innerLog.setCreateUserName("系统管理员");
                    innerLog.setOwnerUserName("系统管理员");
                    innerLog.setUpdateUserName("系统管理员");
                }
            }
            else {
                // With both a login user and the initial service available, filling the entry's
                // insert-time values is left to initialInsertBaseDaoSystemValue instead of the
                // fallback names.
                baseDaoInitialService.initialInsertBaseDaoSystemValue(innerLog);
            }
        }

        if (log.isDebugEnabled()) {

        }

        // Appended only after the user fields are settled, so the list keeps entries in call
        // order.
        innerLoglist.get().add(innerLog);


    }


    public static List<InnerLog> getInnerLogList() {
        // When nothing was stored yet, a new empty list is returned that is not bound to the
        // thread, so adding to it records nothing.
        return innerLoglist.get()==null?new ArrayList<>():innerLoglist.get();
    }

    public static Map<String, Object> getVariables() {
        return variableMap.get()==null?new HashMap<>():variableMap.get();
    }

    /**
     * Empties in place; copies already handed to child threads are not affected.
     */
    public static void clear() {
        if(variableMap.get()!=null){
            variableMap.get().clear();
        }
        if(innerLoglist.get()!=null){
            innerLoglist.get().clear();
        }
    }

}
