/*
 * Connects the framework's OCR interface to the Tencent Cloud OCR SDK and registers the component
 * under the "tencent" client-type code. Each parse call builds a fresh SDK client from the
 * injected config, sends the request's image URL to the ID card or business license recognizer,
 * and maps the SDK response into a framework response. Date strings are parsed with fixed
 * patterns, and an unparsable date becomes null. Each parse method returns null when the request
 * type does not match it, or when the SDK throws TencentCloudSDKException, which is logged.
 */
package com.valsalin.framework.ocr.impl.tencent;

import com.tencentcloudapi.common.Credential;
import com.tencentcloudapi.common.exception.TencentCloudSDKException;
import com.tencentcloudapi.common.profile.ClientProfile;
import com.tencentcloudapi.common.profile.HttpProfile;
import com.tencentcloudapi.ocr.v20181119.OcrClient;
import com.tencentcloudapi.ocr.v20181119.models.BizLicenseOCRRequest;
import com.tencentcloudapi.ocr.v20181119.models.BizLicenseOCRResponse;
import com.tencentcloudapi.ocr.v20181119.models.IDCardOCRRequest;
import com.tencentcloudapi.ocr.v20181119.models.IDCardOCRResponse;
import com.valsalin.framework.ocr.IOcrClient;
import com.valsalin.framework.ocr.ValsaLinOcrClientType;
import com.valsalin.framework.ocr.request.ValsaLinOcrRequest;
import com.valsalin.framework.ocr.request.ValsaLinOcrType;
import com.valsalin.framework.ocr.response.ValsaLinBizLicenseOcrResponse;
import com.valsalin.framework.ocr.response.ValsaLinIdCardOcrResponse;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@ValsaLinOcrClientType(code = TencentOcrResources.OCR_CLIENT_TYPE_CODE, desc = TencentOcrResources.OCR_CLIENT_TYPE_DESC)
@AllArgsConstructor
public class TencentOcrClient implements IOcrClient {

    /**
     * Injected through the Lombok-generated constructor and read on every call to buildOcrClient,
     * so credentials, endpoint and region come from it each time.
     */
    private final TencentOcrConfig ocrConfig;

    /**
     * No client is cached: each parse method constructs its own OcrClient, so no SDK client state
     * is shared between calls.
     */
    private OcrClient buildOcrClient() {
        /* 必要步骤：
         * 实例化一个认证对象，入参需要传入腾讯云账户 SecretId 和 SecretKey，此处还需注意密钥对的保密
         * 代码泄露可能会导致 SecretId 和 SecretKey 泄露，并威胁账号下所有资源的安全性
         */
        Credential cred = new Credential(ocrConfig.getOcrSecretId(), ocrConfig.getOcrSecretKey());
        //实例化一个http选项，可选的，没有特殊需求可以跳过
        HttpProfile httpProfile = new HttpProfile();
        // The endpoint defaults to the config field's initial value unless a property overrides
        // it.
        httpProfile.setEndpoint(ocrConfig.getOcrEndpoint());
        //实例化一个client选项，可选的，没有特殊需求可以跳过
        ClientProfile clientProfile = new ClientProfile();
        clientProfile.setHttpProfile(httpProfile);
        //实例化要请求产品的client对象,clientProfile是可选的
        return new OcrClient(cred, ocrConfig.getOcrRegion(), clientProfile);
    }

    @Override
    public String getOcrClientTypeCode() {
        return TencentOcrResources.OCR_CLIENT_TYPE_CODE;
    }

    @Override
    public String getOcrClientTypeDesc() {
        return TencentOcrResources.OCR_CLIENT_TYPE_DESC;
    }


    /**
     * Returns null for null or empty input, and for text that does not match the pattern; the
     * ParseException is logged, not rethrown. FastDateFormat instances are cached per pattern and
     * are thread-safe.
     */
    private Date parseTencentDateTime(String dateTime, String pattern) {
        if (StringUtils.isNotEmpty(dateTime)) {
            try {
                return FastDateFormat.getInstance(pattern).parse(dateTime);
            } catch (ParseException ex) {
                log.error("ParseAliyunDateTime.Exception.Value={}", dateTime, ex);
            }
        }
        return null;
    }

    @Override
    public ValsaLinIdCardOcrResponse parseIdCardOcrInfo(ValsaLinOcrRequest request) {
        try {
            OcrClient client = buildOcrClient();
            ValsaLinIdCardOcrResponse idCardResponse;

            // Both card sides take this one path, and only the image URL is placed on the SDK
            // request; BIZ_LICENSE, OTHER or a null type skip to the final return null.
            if (request.getOcrType() == ValsaLinOcrType.ID_CARD_FRONT ||
                    request.getOcrType() == ValsaLinOcrType.ID_CARD_BACK) {
                IDCardOCRRequest req = new IDCardOCRRequest();
                /* 图片URL地址 */
                req.setImageUrl(request.getImageUrl());
                IDCardOCRResponse resp = client.IDCardOCR(req);
                idCardResponse = new ValsaLinIdCardOcrResponse();
                idCardResponse.setSex(resp.getSex());
                idCardResponse.setName(resp.getName());
                idCardResponse.setAddress(resp.getAddress());
                idCardResponse.setNation(resp.getNation());
                idCardResponse.setIdNumber(resp.getIdNum());
                // Expects text such as "1990/01/02"; anything else leaves birth null rather than
                // failing the whole response.
                Date birthday = parseTencentDateTime(resp.getBirth(), "yyyy/MM/dd");
                idCardResponse.setBirth(birthday);
                idCardResponse.setAuthority(resp.getAuthority());
                // The validity period stays the raw SDK string, unlike birth, which is parsed.
                idCardResponse.setValidDate(resp.getValidDate());
                return idCardResponse;
            }
        } catch (TencentCloudSDKException e) {
            log.error("parseIdCardOcrInfo.Exception", e);
        }
        return null;
    }


    @Override
    public ValsaLinBizLicenseOcrResponse parseBizLicenseOcrInfo(ValsaLinOcrRequest request) {
        try {
            OcrClient client = buildOcrClient();
            ValsaLinBizLicenseOcrResponse bizLicenseResponse;
            // Only BIZ_LICENSE is handled here; every other type falls through to return null.
            if (request.getOcrType() == ValsaLinOcrType.BIZ_LICENSE) {
                BizLicenseOCRRequest req = new BizLicenseOCRRequest();
                /* 图片URL地址 */
                req.setImageUrl(request.getImageUrl());

                BizLicenseOCRResponse resp = client.BizLicenseOCR(req);
                bizLicenseResponse = new ValsaLinBizLicenseOcrResponse();
                // Copies same-named properties whose types are assignable; setDate is then set
                // explicitly from the SDK's string on the next line.
                BeanUtils.copyProperties(resp, bizLicenseResponse);
                bizLicenseResponse.setSetDate(parseTencentDateTime(resp.getSetDate(), "yyyy年MM月d日"));
                String period = resp.getPeriod();
                {
                    // 营业期限格式为 "起始日期至结束日期"
                    int posIndex = StringUtils.indexOf(period, "至");
                    // A null period gives -1, and a leading "至" gives 0, so both leave the
                    // validity dates unset. For example, "2015年03月5日至2035年03月4日" splits into a
                    // start date and an end date.
                    if (posIndex > 0) {
                        String validFromValue = StringUtils.substring(period, 0, posIndex);
                        String validToValue = StringUtils.substring(period, posIndex + 1);
                        bizLicenseResponse.setValidFromDate(parseTencentDateTime(validFromValue, "yyyy年MM月d日"));
                        if (StringUtils.equalsIgnoreCase(validToValue, "不约定期限")) {
                            // An open-ended term becomes midnight, 31 December 2099, in the
                            // default time zone; Calendar months are zero-based, so 11 is
                            // December.
                            Calendar myCalendar = new GregorianCalendar(2099, 11, 31);
                            bizLicenseResponse.setValidToDate(myCalendar.getTime());
                        } else {
                            bizLicenseResponse.setValidToDate(parseTencentDateTime(validToValue, "yyyy年MM月d日"));
                        }
                    }
                }
                return bizLicenseResponse;
            }
        } catch (TencentCloudSDKException e) {
            log.error("parseBizLicenseOcrInfo.Exception", e);
        }
        return null;
    }
}
