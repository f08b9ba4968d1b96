/*
 * Resolves the logged-in user for servlet requests and for reactive gateway requests. The token
 * comes from the token header, falling back to a parameter of the same name, and the login source
 * comes from the loginSystem header. For most sources the pair is looked up through the
 * Redis-backed repository, the stored token must match, and the JSON is mapped into LoginUserInfo.
 * Requests whose source parses to xqy_api are checked instead by appId, timestamp and sign against
 * the configured app keys. Mall sources without a token get a default user kept in Redis, and the
 * no-argument forms fall back to the user stored through LoginUserInfoHelper when no servlet
 * request is bound.
 */
package com.valsalin.framework.auth;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.framework.auth.config.GateWayConfig;
import com.valsalin.framework.auth.model.LoginFrom;
import com.valsalin.framework.auth.model.LoginUserInfo;
import com.valsalin.framework.auth.repository.UserAuthRedisRepositoryImpl;
import com.valsalin.framework.redis.RedisHelper;
import com.valsalin.framework.util.SignUtil;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
public class GateWayWebAuthService {
    private static final Logger log = LoggerFactory.getLogger(GateWayWebAuthService.class);

    /**
     * Read both as a header and as a request or query parameter; for xqy_api requests the same
     * value carries the appId.
     */
    private static final String AUTH_TOKEN_KEY_NAME = "token";
    /**
     * Header naming the login source; LoginFrom.parseLoginFrom turns it into the value that
     * selects the lookup and mapping rules.
     */
    private static final String AUTH_LOGIN_FROM_KEY_NAME = "loginSystem";
    /**
     * Read through getRequestValue, so a header takes precedence over a query parameter of the
     * same name.
     */
    private static final String SIGN = "sign";
    private static final String APPID = "appId";
    private static final String TIMESTAMP = "timestamp";
    // How far an xqy_api sign's timestamp (epoch milliseconds) may lie from now.
    private static final long SIGN_TIMESTAMP_VALID_MILLIS = 5 * 60 * 1000L;
    /**
     * Supplies the appId-to-appKey map, which only the xqy_api sign check reads.
     */
    @Autowired
    private GateWayConfig gateWayConfig;
    /**
     * Returns the stored user JSON for a token and login source; it is set once through the
     * constructor.
     */
    private final UserAuthRedisRepositoryImpl userAuthRedisRepository;

    @Autowired
    public GateWayWebAuthService(UserAuthRedisRepositoryImpl userAuthRedisRepository) {
        this.userAuthRedisRepository = userAuthRedisRepository;
    }

    /**
     * 获取当前请求的token
     * 1.优先先从header里取
     * 2.没拿到再从请求参数中获取
     *
     * @return
     */
    public String getCurrentRequestToken() {
        // Outside a servlet request, for example on a reactive or background thread, no
        // ServletRequestAttributes are bound and null is returned.
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        if (requestAttributes instanceof ServletRequestAttributes) {
            HttpServletRequest webRequest = ((ServletRequestAttributes) requestAttributes).getRequest();
            return getCurrentRequestToken(webRequest);
        }
        return null;
    }




    /**
     * Reactive variant: a non-empty header wins, and an empty or missing header falls back to the
     * first query parameter with the same name.
     */
    public String getCurrentRequestToken(ServerHttpRequest webRequest) {
        String token = webRequest.getHeaders().getFirst(AUTH_TOKEN_KEY_NAME);
        token = StringUtils.isEmpty(token) ? webRequest.getQueryParams().getFirst(AUTH_TOKEN_KEY_NAME) : token;
        return token;
    }

    /**
     * Servlet variant: getParameter covers query-string and form parameters, and is used only when
     * the header is empty or missing.
     */
    public String getCurrentRequestToken(HttpServletRequest webRequest) {
        String token = webRequest.getHeader(AUTH_TOKEN_KEY_NAME);
        token = StringUtils.isEmpty(token) ? webRequest.getParameter(AUTH_TOKEN_KEY_NAME) : token;
        return token;
    }

    /**
     * General header-then-query lookup used for sign and timestamp; it returns null when neither
     * source has the value.
     */
    public String getRequestValue(ServerHttpRequest webRequest, String paramName) {
        String value = webRequest.getHeaders().getFirst(paramName);
        return StringUtils.isEmpty(value) ? webRequest.getQueryParams().getFirst(paramName) : value;
    }

    /**
     * 是否已登录 true:已登录 false:未登录
     *
     * @return
     */
    public boolean isLoginSystem() {
        // Any non-null result counts as logged in, including the default mall user or a user taken
        // from the thread-local.
        LoginUserInfo userInfo = getCurrentLoginUserInfo();
        return userInfo != null;
    }

    /**
     * 是否已登录 true:已登录 false:未登录
     *
     * @return
     */
    public boolean isLoginSystem(ServerHttpRequest webRequest) {
        // On the reactive path an xqy_api request with a valid sign also counts, since it yields
        // the AppUser placeholder.
        LoginUserInfo userInfo = getCurrentLoginUserInfo(webRequest);
        return userInfo != null;
    }

    /**
     * 是否允许匿名访问系统，指定的模块不用登录，默认用户直接
     *
     * @param token
     * @param loginFrom
     * @return
     */
    private boolean allowAnonymousUser(String token, String loginFrom) {
        // Only a blank token combined with xqy_mall_pc or xqy_mall_miniapp qualifies; any
        // non-blank token or any other source gives false.
        LoginFrom loginFromValue = LoginFrom.parseLoginFrom(loginFrom);
        if (StringUtils.isBlank(token) && (loginFromValue == LoginFrom.xqy_mall_pc || loginFromValue == LoginFrom.xqy_mall_miniapp)) {
            return true;
        }
        return false;
    }

    /**
     * 获取当前登录用户消息，通过当前请求上下文获取
     *
     * @return
     */
    public LoginUserInfo getCurrentLoginUserInfo() {
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        if (requestAttributes instanceof ServletRequestAttributes) {
            HttpServletRequest webRequest = ((ServletRequestAttributes) requestAttributes).getRequest();

            String token = getCurrentRequestToken(webRequest);
            String loginFrom = webRequest.getHeader(AUTH_LOGIN_FROM_KEY_NAME);
            LoginUserInfo userInfo = null;
            // With either value missing the normal lookup can't run, so only the anonymous-mall
            // and thread-local fallbacks apply.
            if (StringUtils.isEmpty(token) || StringUtils.isEmpty(loginFrom)) {
                //判断体系能否指定默认用户
                if (allowAnonymousUser(token, loginFrom)) {
                    // Mall source without a token: getCurrentLoginUser falls through to the
                    // default mall user when the repository returns nothing.
                    userInfo = getCurrentLoginUser(token, loginFrom);
                } else {
                    // Any other incomplete request reuses whatever user was stored on this thread,
                    // which may be null.
                    userInfo =LoginUserInfoHelper.getLoginUserInfoThreadLocal();
                }

                return userInfo;
            }

            //根据token和目标体系，从指定的缓存中获取登录用户对象
            userInfo = getCurrentLoginUser(token, loginFrom);
            // User agent and remote address are filled in only on the full lookup path, not for
            // the anonymous or thread-local results.
            if (userInfo != null) {
                //设置其他属性
                userInfo.setUserAgent(webRequest.getHeader(HttpHeaders.USER_AGENT));
                userInfo.setRemoteAddr(webRequest.getRemoteAddr());
            }
            return userInfo;
        } else {
            // No servlet request is bound, so the thread-local user is the only source.
            return LoginUserInfoHelper.getLoginUserInfoThreadLocal();
        }
    }

    /**
     * Stricter than the no-argument form: the token is read from the header only, with no
     * parameter fallback. A blank token or login source returns null, with no anonymous or
     * thread-local fallback.
     */
    public LoginUserInfo getCurrentLoginUserInfo(ServletRequest servletRequest) {
        if (servletRequest instanceof HttpServletRequest) {
            String token = ((HttpServletRequest) servletRequest).getHeader(AUTH_TOKEN_KEY_NAME);
            if (StringUtils.isBlank(token)) {
                return null;
            }
            String loginFrom = ((HttpServletRequest) servletRequest).getHeader(AUTH_LOGIN_FROM_KEY_NAME);
            if (StringUtils.isBlank(loginFrom)) {
                return null;

            }
            LoginUserInfo userInfo = getCurrentLoginUser(token, loginFrom);
            if (userInfo != null) {
                userInfo.setUserAgent(((HttpServletRequest) servletRequest).getHeader(HttpHeaders.USER_AGENT));
                userInfo.setRemoteAddr(servletRequest.getRemoteAddr());
            }

            return userInfo;
        }
        return null;
    }

    /**
     * 获取当前登录用户消息，通过方法参数获取  gateway
     *
     * @return
     */
    public LoginUserInfo getCurrentLoginUserInfo(ServerHttpRequest webRequest) {
        String token = getCurrentRequestToken(webRequest);
        String loginFrom = webRequest.getHeaders().getFirst(AUTH_LOGIN_FROM_KEY_NAME);
        if (log.isDebugEnabled()) {
            log.debug("GetCurrentLoginUserInfo.Token={};LoginFrom={}", token, loginFrom);
        }
        // Both values are required here; this path has no anonymous-mall or thread-local fallback.
        if (StringUtils.isEmpty(token) || StringUtils.isEmpty(loginFrom)) {
            return null;
        }
        LoginFrom loginFromValue = LoginFrom.parseLoginFrom(loginFrom);
        if (loginFromValue == LoginFrom.xqy_api) {
            String sign = getRequestValue(webRequest, SIGN);
            // For xqy_api the value sent as the token is the appId used to find the app key.
            String appId = token;
            String timestamp = getRequestValue(webRequest, TIMESTAMP);
            if (log.isDebugEnabled()) {
                log.debug("GetCurrentLoginUserInfo.Sign={};AppId={};TimeStamp={}", sign, appId, timestamp);
            }
            // Sign and timestamp must both be non-blank before the time window is checked.
            if (StringUtils.isBlank(sign) || StringUtils.isBlank(timestamp)) {
                return null;
            }
            // A stale or unreadable timestamp is refused, so a captured signed request can't be resent later.
            if (Math.abs(System.currentTimeMillis() - NumberUtils.toLong(timestamp)) > SIGN_TIMESTAMP_VALID_MILLIS) {
                // Example: a timestamp 400000 ms behind now differs by 400000, which exceeds the
                // 300000 ms window, so null is returned. A non-numeric timestamp becomes 0 through
                // NumberUtils.toLong and fails the same way.
                return null;
            }
            // The appId must map to a non-null value, which is turned into the app key with
            // toString.
            Map appKeyMap = this.gateWayConfig.getAppMap();
            if (CollUtil.isEmpty(appKeyMap) || appKeyMap.get(appId) == null) {
                return null;
            }
            String appKey = appKeyMap.get(appId).toString();
            // SignUtil computes the expected sign from the app key and the timestamp, so the appId
            // itself is not an input.
            String ourSign = SignUtil.getSign(appKey, timestamp);

            if (log.isDebugEnabled()) {
                log.debug("GetCurrentLoginUserInfo.AfterSign={};Sign={};AppId={};TimeStamp={}", ourSign, sign, appId, timestamp);
            }
            // MessageDigest.isEqual compares the whole byte arrays instead of stopping at the
            // first difference; a null computed sign counts as a mismatch.
            if (ourSign == null || !MessageDigest.isEqual(ourSign.getBytes(StandardCharsets.UTF_8), sign.getBytes(StandardCharsets.UTF_8))) {
                return null;
            }
            // A verified app gets a placeholder user whose only field set here is the name
            // AppUser, with no id, token or login source.
            LoginUserInfo appLoginUserInfo = new LoginUserInfo();
            appLoginUserInfo.setName("AppUser");
            return appLoginUserInfo;
        }
        // Every other source uses the Redis-backed lookup and the token comparison.
        return getCurrentLoginUser(token, loginFrom);
    }

    /**
     * 根据当前token获取当前用户对象
     *
     * @param token
     * @return
     */
    private LoginUserInfo getCurrentLoginUser(String token,String loginFrom) {
        // The repository gives the stored JSON for this token and source, or null when nothing is
        // stored.
        JSONObject userJson = userAuthRedisRepository.getLoginUserInfo(token,loginFrom);
        LoginUserInfo userInfo = new LoginUserInfo();
        if (userJson == null) {
            //判断体系能否指定默认用户
            if (allowAnonymousUser(token, loginFrom)) {
                // This fixed key is shared by every anonymous mall request, and its value is
                // parsed as a JSON object.
                String userRedisKey = "valsalin:login:defaultmalluser";
                // String.valueOf turns a missing entry into the text "null", which the
                // equalsIgnoreCase check below rejects.
                String userValue = String.valueOf(RedisHelper.getRedisTemplate().opsForValue().get(userRedisKey));
                if (StringUtils.isNotBlank(userValue) && !StringUtils.equalsIgnoreCase(userValue, "null")) {
                    JSONObject defaultMallUserObj = JSON.parseObject(userValue);
                    userInfo.setId(defaultMallUserObj.getLong("userId"));
                    userInfo.setCustomerId(defaultMallUserObj.getLong("customerId"));
                    userInfo.setCustomerCode(defaultMallUserObj.getString("customerCode"));
                    userInfo.setInternalPurchaseCustomer(defaultMallUserObj.getJSONObject("internalPurchaseCustomer"));

                    // The requested source is kept, so the default user reports xqy_mall_pc or
                    // xqy_mall_miniapp as its login source.
                    userInfo.setLoginFrom(LoginFrom.parseLoginFrom(loginFrom));
                    userInfo.setUserName(defaultMallUserObj.getString("userName"));
                    userInfo.setUserId(defaultMallUserObj.getLong("userId"));
                    return userInfo;
                } else {
                    if(log.isDebugEnabled()) {
                        log.debug("getCurrentLoginUser.defaultUserIsNull");
                    }

                    return null;
                }
            } else {
                return null;
            }
        }
        // The token stored in the JSON must equal the presented token exactly; otherwise no user
        // is returned.
        String strToken = userJson.getString("token");
        if (!token.equals(strToken)) {
            return null;
        }

        LoginFrom loginFromValue = LoginFrom.parseLoginFrom(loginFrom);
        userInfo.setType(userJson.getInteger("type"));
        // Mall sources keep the user id under userId. Other sources use id, and only users of type
        // 2 get customer, employee and department fields.
        if (loginFromValue == LoginFrom.xqy_mall_miniapp || loginFromValue == LoginFrom.xqy_mall_pc) {
            userInfo.setUserId(userJson.getLongValue("userId"));
            userInfo.setCustomerId(userJson.getLong("customerId"));
            userInfo.setCustomerSubjectId(userJson.getLong("customerSubjectId"));
            userInfo.setCustomerCode(userJson.getString("customerCode"));
            userInfo.setCustomerName(userJson.getString("customerName"));
            userInfo.setEmployeeId(userJson.getLong("employeeId"));
            userInfo.setInternalPurchaseCustomer(userJson.getJSONObject("internalPurchaseCustomer"));
        } else {
            userInfo.setUserId(userJson.getLongValue("id"));
            // 类型为2的用户
            if (Objects.equals(userInfo.getType(), 2)) {
                // 关联客户信息
                userInfo.setCustomerId(userJson.getLong("customerId"));
                userInfo.setCustomerCode(userJson.getString("customerCode"));
                userInfo.setCustomerName(userJson.getString("customerName"));
                // 关联员工信息
                userInfo.setEmployeeId(userJson.getLong("employeeId"));
                userInfo.setInternalPurchaseCustomer(userJson.getJSONObject("internalPurchaseCustomer"));
                // 部门信息
                userInfo.setCauseDepartmentId(userJson.getLong("causeDepartmentId"));
                userInfo.setMdmCompanyId(userJson.getLong("mdmCompanyId"));
            }

        }
        // id always comes from the JSON's id, so for mall users id and userId can differ.
        // getLongValue gives 0 for a missing number, while getLong keeps null.
        userInfo.setId(userJson.getLongValue("id"));
        userInfo.setName(userJson.getString("name"));
        userInfo.setFullName(userJson.getString("name"));
        userInfo.setUserName(userJson.getString("userName"));
        // deptId may hold a comma-separated list. For "12,34", departId becomes 12 while
        // mdmDepartId keeps the full "12,34".
        String deptId = userJson.getString("deptId");
        if (StringUtils.contains(deptId, ",")) {
            deptId = StringUtils.substringBefore(deptId, ",");
        }
        if (StringUtils.isNotBlank(deptId)) {
            userInfo.setDepartId(Long.valueOf(deptId));
        }
        userInfo.setMdmDepartId(userJson.getString("deptId"));
        userInfo.setDepartName(userJson.getString("deptName"));
        userInfo.setNickName(userJson.getString("nickName"));
        userInfo.setPhoneNumber(userJson.getString("phone"));

        userInfo.setThirdDepartId(userJson.getString("ddOaDeptId"));
        userInfo.setSalesManIds(userJson.getString("salesManIds"));
        // A missing needCustomerPermission becomes false instead of null.
        userInfo.setNeedCustomerPermission(userJson.getBoolean("needCustomerPermission") == null ? false : userJson.getBoolean("needCustomerPermission"));
        userInfo.setCustomerIds(userJson.getString("customerIds"));
        userInfo.setCustomerCodes(userJson.getString("customerCodes"));
        userInfo.setLoginFrom(loginFromValue);
        userInfo.setOpenId(userJson.getString("openId"));
        userInfo.setAlipayUserId(userJson.getString("alipayUserId"));
        userInfo.setSystemId(userJson.getLong("systemId"));
        // The presented token is stored, and it has already been shown equal to the stored one.
        userInfo.setToken(token);
        userInfo.setParentUserId(userJson.getLong("parentUserId"));
        // The admin flag is set only for the exact user name admin; other users keep the default.
        if ("admin".equals(userInfo.getUserName())) {
            userInfo.setAdmin(true);
        }
        return userInfo;
    }

    /**
     * 根据用户json获取当前用户对象
     *
     * @param
     * @return
     */
    public LoginUserInfo getCurrentLoginUser(JSONObject userJson,  String loginFrom) {
        // Unlike the private lookup, this mapping does no token comparison and takes the token
        // from the JSON itself. Mall sources get no customerSubjectId here, and other sources get
        // none of the type-2 customer or department fields.
        if(userJson == null){
            return null;
        }
        String strToken = userJson.getString("token");

        LoginUserInfo userInfo = new LoginUserInfo();
        LoginFrom loginFromValue = LoginFrom.parseLoginFrom(loginFrom);
        if (loginFromValue == LoginFrom.xqy_mall_miniapp || loginFromValue == LoginFrom.xqy_mall_pc) {
            userInfo.setUserId(userJson.getLongValue("userId"));
            userInfo.setCustomerId(userJson.getLong("customerId"));
            userInfo.setCustomerCode(userJson.getString("customerCode"));
            userInfo.setCustomerName(userJson.getString("customerName"));
            userInfo.setEmployeeId(userJson.getLong("employeeId"));
            userInfo.setInternalPurchaseCustomer(userJson.getJSONObject("internalPurchaseCustomer"));
        } else {
            userInfo.setUserId(userJson.getLongValue("id"));
        }
        userInfo.setId(userJson.getLongValue("id"));
        userInfo.setName(userJson.getString("name"));
        userInfo.setFullName(userJson.getString("name"));
        userInfo.setUserName(userJson.getString("userName"));

        // Same comma handling as above: the first entry becomes departId, and the full text goes
        // to mdmDepartId.
        String deptId = userJson.getString("deptId");
        if (StringUtils.contains(deptId, ",")) {
            deptId = StringUtils.substringBefore(deptId, ",");
        }
        if (StringUtils.isNotBlank(deptId)) {
            userInfo.setDepartId(Long.valueOf(deptId));
        }
        userInfo.setMdmDepartId(userJson.getString("deptId"));
        userInfo.setDepartName(userJson.getString("deptName"));
        userInfo.setNickName(userJson.getString("nickName"));
        userInfo.setPhoneNumber(userJson.getString("phone"));

        userInfo.setThirdDepartId(userJson.getString("ddOaDeptId"));
        userInfo.setSalesManIds(userJson.getString("salesManIds"));
        userInfo.setNeedCustomerPermission(userJson.getBoolean("needCustomerPermission") == null ? false : userJson.getBoolean("needCustomerPermission"));
        userInfo.setCustomerIds(userJson.getString("customerIds"));
        userInfo.setCustomerCodes(userJson.getString("customerCodes"));
        userInfo.setLoginFrom(loginFromValue);
        userInfo.setOpenId(userJson.getString("openId"));
        userInfo.setAlipayUserId(userJson.getString("alipayUserId"));
        userInfo.setSystemId(userJson.getLong("systemId"));
        // type is copied as is, with no type-dependent fields filled in on this path.
        userInfo.setType(userJson.getInteger("type"));
        userInfo.setParentUserId(userJson.getLong("parentUserId"));
        userInfo.setToken(strToken);
        if ("admin".equals(userInfo.getUserName())) {
            userInfo.setAdmin(true);
        }
        return userInfo;
    }

    /**
     * 判断当前用户指定时间是否合法
     *
     * @param lastLoginTime
     * @return true未过期  false过期
     */
    private boolean validateTokenTime(String userName, Long lastLoginTime) {
        // A missing last login time counts as expired.
        if (lastLoginTime == null) {
            return false;
        }
        DateTime lastLoginDateTime = DateUtil.date(lastLoginTime);
        // Example: a login at 23:00 checked at 06:00 the next day is only 7 hours old, so it stays
        // valid; at 07:00 it is 8 hours old and fails. A login earlier on the same day passes
        // however many hours have gone by.
        DateTime now = new DateTime();
        //是否同一天
        if (!DateUtil.isSameDay(lastLoginDateTime, now)) {
            //是否大于8小时
            if (DateUtil.between(lastLoginDateTime, now, DateUnit.HOUR, true) >= 8) {
                if (log.isDebugEnabled()) {
                    log.debug("GateWayWebAuthService.getCurrentLoginUser.userName={} lastLoginTime={},>=8", userName, lastLoginDateTime);

                }
                return false;
            }
        }
        return true;
    }
}
