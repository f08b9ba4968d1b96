// Stands in for the cloud APIs that 012/019/023 reach over HTTPS: Aliyun OCR (RecognizeIdcard,
// RecognizeBusinessLicense), Tencent OCR (IDCardOCR, BizLicenseOCR), Aliyun SMS (SendSms) and Aliyun STS
// (AssumeRole), as routes of the shared HTTPS stand-in. OCR results are set per image URL by tests; unknown
// URLs get the error reply. Sent SMS and issued STS credentials are kept.
package com.valsalin.stubs.svc;

import com.alibaba.fastjson.JSONObject;
import com.valsalin.stubs.https.StubHttpsServer;
import com.valsalin.stubs.https.StubRequest;
import com.valsalin.stubs.https.StubResponse;
import lombok.Data;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudApiStub {

    /** One SendSms request as received. */
    @Data
    public static class SentSms {
        private final List<String> phones;
        private final String signName;
        private final String templateCode;
        private final JSONObject params;
        private final String bizId;
    }

    /** One AssumeRole answer. */
    @Data
    public static class IssuedCredentials {
        private final String roleArn;
        private final String roleSessionName;
        private final String accessKeyId;
        private final String accessKeySecret;
        private final String securityToken;
    }

    private final Map<String, JSONObject> aliyunOcrData = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> tencentOcrData = new ConcurrentHashMap<>();
    private final List<SentSms> sentSms = new CopyOnWriteArrayList<>();
    private final Set<String> refusedPhones = ConcurrentHashMap.newKeySet();
    private final List<IssuedCredentials> issuedCredentials = new CopyOnWriteArrayList<>();

    public CloudApiStub(StubHttpsServer server) {
        // Requests are matched by action name only, so no signature, access key or region is
        // checked as the real Aliyun and Tencent endpoints do.
        server.route(r -> "RecognizeIdcard".equals(acsAction(r)) || "RecognizeBusinessLicense".equals(acsAction(r)), this::aliyunOcr);
        server.onHeader("X-TC-Action", "IDCardOCR", this::tencentOcr);
        server.onHeader("X-TC-Action", "BizLicenseOCR", this::tencentOcr);
        server.route(r -> "SendSms".equals(acsAction(r)), this::sendSms);
        server.onQuery("Action", "AssumeRole", this::assumeRole);
    }

    /**
     * What Aliyun OCR recognises in the image at this URL: the object that its reply carries (as a JSON string)
     * in Data, e.g. {"data":{"face":{"data":{...}},"back":{"data":{...}}}}.
     */
    public void putAliyunOcr(String imageUrl, JSONObject data) {
        aliyunOcrData.put(imageUrl, data);
    }

    /** What Tencent OCR recognises in the image at this URL: the fields of its Response object. */
    public void putTencentOcr(String imageUrl, JSONObject response) {
        tencentOcrData.put(imageUrl, response);
    }

    /** SendSms to this number is answered with a refusal. */
    public void refusePhone(String phone) {
        refusedPhones.add(phone);
    }

    public List<SentSms> getSentSms() {
        return Collections.unmodifiableList(sentSms);
    }

    public List<IssuedCredentials> getIssuedCredentials() {
        return Collections.unmodifiableList(issuedCredentials);
    }

    private static String acsAction(StubRequest r) {
        return r.header("x-acs-action") != null ? r.header("x-acs-action") : r.query("Action");
    }

    private static String requestId() {
        return UUID.randomUUID().toString().toUpperCase();
    }

    private StubResponse aliyunOcr(StubRequest r) {
        JSONObject data = aliyunOcrData.get(String.valueOf(r.query("Url")));
        JSONObject body = new JSONObject(true);
        body.put("RequestId", requestId());
        if (data == null) {
            body.put("Code", "illegalImageUrl");
            body.put("Message", "The image at the given URL could not be recognised.");
            return StubResponse.json(400, body);
        }
        body.put("Data", data.toJSONString());
        return StubResponse.json(200, body);
    }

    private StubResponse tencentOcr(StubRequest r) {
        JSONObject result = tencentOcrData.get(String.valueOf(r.bodyJson().getString("ImageUrl")));
        JSONObject response = new JSONObject(true);
        if (result == null) {
            JSONObject error = new JSONObject(true);
            error.put("Code", "FailedOperation.ImageDecodeFailed");
            error.put("Message", "The image at the given URL could not be recognised.");
            response.put("Error", error);
        } else {
            response.putAll(result);
        }
        response.put("RequestId", requestId());
        return StubResponse.json(200, Map.of("Response", response));
    }

    private StubResponse sendSms(StubRequest r) {
        List<String> phones = new ArrayList<>(Arrays.asList(String.valueOf(r.query("PhoneNumbers")).split(",")));
        JSONObject body = new JSONObject(true);
        body.put("RequestId", requestId());
        // Sign name and template code are never checked against registered ones, as the real
        // SendSms does; only numbers added through refusePhone are refused.
        if (phones.stream().anyMatch(refusedPhones::contains)) {
            body.put("Code", "isv.BUSINESS_LIMIT_CONTROL");
            body.put("Message", "refused number");
            return StubResponse.json(200, body);
        }
        String bizId = UUID.randomUUID().toString().replace("-", "");
        sentSms.add(new SentSms(phones, r.query("SignName"), r.query("TemplateCode"),
                JSONObject.parseObject(r.query("TemplateParam")), bizId));
        body.put("Code", "OK");
        body.put("Message", "OK");
        body.put("BizId", bizId);
        return StubResponse.json(200, body);
    }

    private StubResponse assumeRole(StubRequest r) {
        Map<String, String> params = new ConcurrentHashMap<>(r.bodyForm());
        params.putAll(r.getQuery());
        IssuedCredentials issued = new IssuedCredentials(params.get("RoleArn"), params.get("RoleSessionName"),
                "STS." + UUID.randomUUID().toString().replace("-", ""), UUID.randomUUID().toString().replace("-", ""),
                "token-" + UUID.randomUUID());
        issuedCredentials.add(issued);
        JSONObject credentials = new JSONObject(true);
        credentials.put("AccessKeyId", issued.getAccessKeyId());
        credentials.put("AccessKeySecret", issued.getAccessKeySecret());
        credentials.put("SecurityToken", issued.getSecurityToken());
        // Any DurationSeconds is accepted here, while the real AssumeRole rejects values outside
        // its allowed range.
        long seconds = Long.parseLong(params.getOrDefault("DurationSeconds", "3600"));
        credentials.put("Expiration", DateTimeFormatter.ISO_INSTANT.format(Instant.now().plusSeconds(seconds).truncatedTo(ChronoUnit.SECONDS)));
        JSONObject user = new JSONObject(true);
        user.put("Arn", issued.getRoleArn() + "/" + issued.getRoleSessionName());
        // The role id part is a fixed 1 in this stub rather than the id of the real role.
        user.put("AssumedRoleId", "1:" + issued.getRoleSessionName());
        JSONObject body = new JSONObject(true);
        body.put("RequestId", requestId());
        body.put("AssumedRoleUser", user);
        body.put("Credentials", credentials);
        return StubResponse.json(200, body);
    }
}
