/*
 * Holds one set of temporary OSS credentials (key id, secret, security token, expiration) obtained
 * from the STS AssumeRole API, using the endpoint, role and app credentials from the injected
 * AliOssFileProperties. Spring injects the config, then the PostConstruct hook requests the
 * credentials once at startup. If the STS endpoint or role ARN is blank, or the SDK call throws a
 * client exception, the four fields are left as they were (null at startup) and the failure is
 * only logged. initStsToken is public, so callers can run it again to replace the values; nothing
 * here re-requests credentials when they expire.
 */
package com.valsalin.framework.file.impl.alioss;

import com.aliyun.oss.ClientException;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.auth.sts.AssumeRoleRequest;
import com.aliyuncs.auth.sts.AssumeRoleResponse;
import com.aliyuncs.http.MethodType;
import com.aliyuncs.profile.DefaultProfile;
import com.aliyuncs.profile.IClientProfile;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 阿里云-对象存储系统（OSS）-临时密钥
 */
@Component
public class AliOssStsProperties {

    private static final Logger log = LoggerFactory.getLogger(AliOssStsProperties.class);

    /**
     * Field-injected, so it is only usable after Spring has populated the bean; PostConstruct runs
     * after that point, which is why initStsToken can read it there.
     */
    @Autowired
    private AliOssFileProperties ossConfig;

    //region - 属性说明 -

    private String stsAccessKeyId;
    /**
     * These four fields are overwritten together by each successful AssumeRole call and stay null
     * until the first one succeeds.
     */
    private String stsAccessKeySecret;
    private String stsSecurityToken;
    /**
     * Kept exactly as the STS response text, without being parsed into a date.
     */
    private String expiration;

    //endregion

    /**
     * 初始化临时密钥
     */
    @jakarta.annotation.PostConstruct
    void initProperties() {
        // Client exceptions are caught inside initStsToken, so a failed STS call does not stop the
        // bean from being created; other runtime exceptions would propagate and fail bean
        // creation.
        this.initStsToken();
    }

    //region - 接口 : 自动组装 -

    /**
     * 临时签名
     */
    public void initStsToken() {

        // A blank endpoint means STS is not configured, so the method returns without a request
        // and leaves the current values in place.
        if (StringUtils.isBlank(this.ossConfig.getStsEndPoint())) {
            return;
        }
        if (StringUtils.isBlank(this.ossConfig.getRoleArn())) {
            return;
        }

        // Everything up to the field assignments can throw; the fields are written only after the
        // response arrives, so a failed call keeps the previous credentials.
        try {
            // 添加endpoint。
            // region可以由STS服务推断
            String regionId = "";
            // The same regionId is passed to both addEndpoint and getProfile, so the profile
            // resolves the "Sts" product to the endpoint registered here.
            DefaultProfile.addEndpoint(regionId, "Sts", this.ossConfig.getStsEndPoint());
            // 构造default profile。
            IClientProfile profile = DefaultProfile.getProfile(regionId,
                    this.ossConfig.getAppId(),
                    this.ossConfig.getAppSecret());
            // 构造client。
            DefaultAcsClient client = new DefaultAcsClient(profile);

            // POST with role ARN and session name from config, and a duration of 3600 seconds (one
            // hour), which sets the expiration the response reports.
            final AssumeRoleRequest request = new AssumeRoleRequest();
            request.setSysMethod(MethodType.POST);
            request.setRoleArn(this.ossConfig.getRoleArn());
            request.setRoleSessionName(this.ossConfig.getRoleSessionName());

            // 若policy为空，则用户将获得该角色下所有权限。
            request.setDurationSeconds(3600L);// 设置凭证有效时间

            // 发起请求，并得到response。
            final AssumeRoleResponse response = client.getAcsResponse(request);
            // Each value is read from the response's credentials object and stored in the matching
            // field.
            this.stsAccessKeyId = response.getCredentials().getAccessKeyId();
            this.stsAccessKeySecret = response.getCredentials().getAccessKeySecret();
            this.stsSecurityToken = response.getCredentials().getSecurityToken();
            this.expiration = response.getCredentials().getExpiration();

            // Only the key id is logged; the secret and token are not written to this log line.
            log.info("AliOssStsProperties.initStsToken.stsAccessKeyId={}", this.stsAccessKeyId);

        } catch (ClientException  | com.aliyuncs.exceptions.ClientException e) {
            // Both the OSS SDK and the core SDK ClientException types end here, logged with their
            // stack trace and otherwise swallowed.
            log.error("AliOssStsProperties.initStsToken.error", e);
        }
    }

    //endregion

    public AliOssFileProperties getOssConfig() {
        return this.ossConfig;
    }

    public String getStsAccessKeyId() {
        return this.stsAccessKeyId;
    }

    public String getStsAccessKeySecret() {
        return this.stsAccessKeySecret;
    }

    public String getStsSecurityToken() {
        return this.stsSecurityToken;
    }

    public String getExpiration() {
        return this.expiration;
    }

    public void setOssConfig(final AliOssFileProperties ossConfig) {
        this.ossConfig = ossConfig;
    }

    public void setStsAccessKeyId(final String stsAccessKeyId) {
        this.stsAccessKeyId = stsAccessKeyId;
    }

    public void setStsAccessKeySecret(final String stsAccessKeySecret) {
        this.stsAccessKeySecret = stsAccessKeySecret;
    }

    public void setStsSecurityToken(final String stsSecurityToken) {
        this.stsSecurityToken = stsSecurityToken;
    }

    public void setExpiration(final String expiration) {
        this.expiration = expiration;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof AliOssStsProperties)) return false;
        final AliOssStsProperties other = (AliOssStsProperties) o;
        // canEqual lets a subclass refuse equality with this class, so a.equals(b) and b.equals(a)
        // agree.
        if (!other.canEqual(this)) return false;
        final Object this$ossConfig = this.getOssConfig();
        final Object other$ossConfig = other.getOssConfig();
        // Each field comparison treats two nulls as equal and a null against a non-null as
        // unequal.
        if (this$ossConfig == null ? other$ossConfig != null : !this$ossConfig.equals(other$ossConfig))
            return false;
        final Object this$stsAccessKeyId = this.getStsAccessKeyId();
        final Object other$stsAccessKeyId = other.getStsAccessKeyId();
        if (this$stsAccessKeyId == null ? other$stsAccessKeyId != null : !this$stsAccessKeyId.equals(other$stsAccessKeyId))
            return false;
        final Object this$stsAccessKeySecret = this.getStsAccessKeySecret();
        final Object other$stsAccessKeySecret = other.getStsAccessKeySecret();
        if (this$stsAccessKeySecret == null ? other$stsAccessKeySecret != null : !this$stsAccessKeySecret.equals(other$stsAccessKeySecret))
            return false;
        final Object this$stsSecurityToken = this.getStsSecurityToken();
        final Object other$stsSecurityToken = other.getStsSecurityToken();
        if (this$stsSecurityToken == null ? other$stsSecurityToken != null : !this$stsSecurityToken.equals(other$stsSecurityToken))
            return false;
        final Object this$expiration = this.getExpiration();
        final Object other$expiration = other.getExpiration();
        if (this$expiration == null ? other$expiration != null : !this$expiration.equals(other$expiration)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof AliOssStsProperties;
    }

    @Override
    public int hashCode() {
        // Folds the five fields in declaration order as result = result * 59 + fieldHash, with 43
        // standing in for a null field; for example, an instance whose fields are all null hashes
        // to the same value as any other all-null instance.
        final int PRIME = 59;
        int result = 1;
        final Object $ossConfig = this.getOssConfig();
        result = result * PRIME + ($ossConfig == null ? 43 : $ossConfig.hashCode());
        final Object $stsAccessKeyId = this.getStsAccessKeyId();
        result = result * PRIME + ($stsAccessKeyId == null ? 43 : $stsAccessKeyId.hashCode());
        final Object $stsAccessKeySecret = this.getStsAccessKeySecret();
        result = result * PRIME + ($stsAccessKeySecret == null ? 43 : $stsAccessKeySecret.hashCode());
        final Object $stsSecurityToken = this.getStsSecurityToken();
        result = result * PRIME + ($stsSecurityToken == null ? 43 : $stsSecurityToken.hashCode());
        final Object $expiration = this.getExpiration();
        result = result * PRIME + ($expiration == null ? 43 : $expiration.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints every field, including the secret and security token, by string concatenation.
        return "AliOssStsProperties(ossConfig=" + this.getOssConfig() + ", stsAccessKeyId=" + this.getStsAccessKeyId() + ", stsAccessKeySecret=" + this.getStsAccessKeySecret() + ", stsSecurityToken=" + this.getStsSecurityToken() + ", expiration=" + this.getExpiration() + ")";
    }
}
