package com.valsalin.framework.dingtalk.redis;

/**
 * 钉钉相关的Redis KEY构建 <br>
 */
public class DingTalkRedisKeyBuilder {

    /**
     * buildAccessTokenKey.钉钉AccessToken使用的固定KEY。<br>
     * @return the redis key
     */
    public static String buildAccessTokenKey(){
        return "valsalin:dingtalk:access_token";
    }

    /**
     * buildDingTalkDepartInfoKey.
     * @param departId the depart id
     * @return the redis key
     */
    public static String buildDingTalkDepartInfoKey(Long departId){
        // String concatenation turns a null id into the suffix "null"; selectDepartInfo rejects
        // null and non-positive ids before building the key.
        return "valsalin:dingtalk:depart_info:" + departId;
    }

}
