/*
 * Calls the Aliyun OCR SDK to recognise ID cards and business licenses, and maps the JSON in each
 * response body onto the framework's response types. Each parse builds a new SDK client from
 * AliyunOcrConfig credentials and endpoint, sends the image URL, and reads fields only on HTTP 200
 * with a body. Exceptions are caught and logged, so callers get null rather than an exception.
 * Date strings are converted by parseAliyunDateTime, which turns missing or malformed dates into
 * null.
 */
package com.valsalin.framework.ocr.impl.aliyun;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.ocr_api20210707.Client;
import com.aliyun.ocr_api20210707.models.RecognizeBusinessLicenseRequest;
import com.aliyun.ocr_api20210707.models.RecognizeBusinessLicenseResponse;
import com.aliyun.ocr_api20210707.models.RecognizeIdcardRequest;
import com.aliyun.ocr_api20210707.models.RecognizeIdcardResponse;
import com.aliyun.teaopenapi.models.Config;
import com.aliyun.teautil.models.RuntimeOptions;
import com.valsalin.framework.ocr.IOcrClient;
import com.valsalin.framework.ocr.ValsaLinOcrClientType;
import com.valsalin.framework.ocr.request.ValsaLinOcrRequest;
import com.valsalin.framework.ocr.request.ValsaLinOcrType;
import com.valsalin.framework.ocr.response.ValsaLinBizLicenseOcrResponse;
import com.valsalin.framework.ocr.response.ValsaLinIdCardOcrResponse;

import java.text.ParseException;
import java.util.Date;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 阿里云OCR客户端
 */
@AllArgsConstructor
@ValsaLinOcrClientType(code = "aliyun",
        desc = "阿里云OCR引擎")
@Component
public class AliyunOcrClient implements IOcrClient {

    private final static Logger log = LoggerFactory.getLogger(AliyunOcrClient.class);

    /**
     * 阿里云OCR配置信息
     */
    private final AliyunOcrConfig ocrConfig;


    /**
     * 使用AK&SK初始化账号Client
     *
     * @return Client
     * @throws Exception
     */
    public Client createClient() throws Exception {
        Config config = new Config()
                // 您的AccessKey ID
                .setAccessKeyId(ocrConfig.getOcrSecretId())
                // 您的AccessKey Secret
                .setAccessKeySecret(ocrConfig.getOcrSecretKey());
        // 访问的域名
        config.endpoint = ocrConfig.getOcrEndpoint();
        return new Client(config);
    }


    /**
     * 获取OCR标识
     */
    @Override
    public String getOcrClientTypeCode() {
        // This literal equals the annotation code, so the reported code matches the key the client
        // is registered under.
        return "aliyun";
    }

    /**
     * 获取OCR描述
     */
    @Override
    public String getOcrClientTypeDesc() {
        return "阿里云OCR引擎";
    }

    /**
     * 解析身份证OCR信息
     */
    @Override
    public ValsaLinIdCardOcrResponse parseIdCardOcrInfo(ValsaLinOcrRequest request) {

        ValsaLinIdCardOcrResponse idCardResponse = null;
        try {
            Client client = createClient();
            // For any other ocrType the API is not called and the method returns null, although a
            // client was already built.
            if (request.getOcrType() == ValsaLinOcrType.ID_CARD_FRONT
                    || request.getOcrType() == ValsaLinOcrType.ID_CARD_BACK) {
                RecognizeIdcardRequest recognizeIdcardRequest = new RecognizeIdcardRequest()
                        .setUrl(request.getImageUrl());
                RuntimeOptions runtime = new RuntimeOptions();
                RecognizeIdcardResponse response = client.recognizeIdcardWithOptions(recognizeIdcardRequest, runtime);
                // Only a 200 status with a body yields a result. The body's data is itself a JSON
                // string, which is parsed again below.
                if (response.getStatusCode() == 200 && response.getBody() != null) {
                    String respData = response.getBody().getData();
                    JSONObject idCardRespJson = JSONObject.parseObject(respData);
                    // Once the data parses, an object is returned even when no nested section is
                    // found. In that case every field is null instead of the whole result being
                    // null.
                    if (idCardRespJson != null) {

                        idCardResponse = new ValsaLinIdCardOcrResponse();

                        JSONObject idCardData = idCardRespJson.getJSONObject("data");
                        if (idCardData != null) {

                            // Both the face and back sections are read whichever side was
                            // requested. A section missing from the reply just leaves its fields
                            // null.
                            JSONObject idCardFaceJson = idCardData.getJSONObject("face");
                            if (idCardFaceJson != null) {
                                JSONObject faceDataJson = idCardFaceJson.getJSONObject("data");
                                if (faceDataJson != null) {

                                    idCardResponse.setName(faceDataJson.getString("name"));
                                    idCardResponse.setAddress(faceDataJson.getString("address"));
                                    idCardResponse.setNation(faceDataJson.getString("ethnicity"));
                                    idCardResponse.setSex(faceDataJson.getString("sex"));
                                    idCardResponse.setIdNumber(faceDataJson.getString("idNumber"));
                                    String birthDate = faceDataJson.getString("birthDate");
                                    // For example, "1990年01月02日" becomes 2 Jan 1990 at midnight,
                                    // while a value in another format gives null.
                                    Date birthday = parseAliyunDateTime(birthDate, "yyyy年MM月dd日");
                                    idCardResponse.setBirth(birthday);
                                }
                            }

                            JSONObject idCardBackJson = idCardData.getJSONObject("back");
                            if (idCardBackJson != null) {

                                JSONObject backDataJson = idCardBackJson.getJSONObject("data");
                                if (backDataJson != null) {
                                    idCardResponse.setAuthority(backDataJson.getString("issueAuthority"));
                                    idCardResponse.setValidDate(backDataJson.getString("validPeriod"));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Exceptions from building the client, the API call or field mapping are logged with
            // the request and swallowed. If one occurs after the response object was created, that
            // partly filled object is returned; otherwise the result is null.
            log.error("ParseIdCardOcrInfo.Error.Request={}", request, ex);
        }

        return idCardResponse;

    }

    /**
     * Parses with FastDateFormat using the JVM default time zone and locale. A null input or a
     * ParseException yields null instead of throwing, so one bad date does not discard the other
     * fields.
     */
    private Date parseAliyunDateTime(String dateTime, String pattern) {
        // 缺失的日期字段不解析
        if (dateTime == null) {
            return null;
        }
        try {
            return FastDateFormat.getInstance(pattern).parse(dateTime);
        } catch (ParseException ex) {
            log.error("ParseAliyunDateTime.Error.Value={}", dateTime, ex);
            return null;
        }
    }

    @Override
    public ValsaLinBizLicenseOcrResponse parseBizLicenseOcrInfo(ValsaLinOcrRequest request) {

        ValsaLinBizLicenseOcrResponse bizLicenseResponse = null;
        try {

            // No ocrType check is made here; any request's image URL is sent to business-license
            // recognition.
            Client client = createClient();

            RecognizeBusinessLicenseRequest recognizeBusinessLicenseRequest = new RecognizeBusinessLicenseRequest();
            recognizeBusinessLicenseRequest.setUrl(request.getImageUrl());
            RuntimeOptions runtime = new RuntimeOptions();
            RecognizeBusinessLicenseResponse response = client.recognizeBusinessLicenseWithOptions(recognizeBusinessLicenseRequest, runtime);
            if (response.getStatusCode() == 200 && response.getBody() != null) {
                String respData = response.getBody().getData();
                JSONObject bizLicenseRespJson = JSONObject.parseObject(respData);
                if (bizLicenseRespJson != null) {
                    bizLicenseResponse = new ValsaLinBizLicenseOcrResponse();
                    // If data is absent, an empty response is returned, and requestId stays unset
                    // because it is only copied inside this block.
                    JSONObject licenseDataJson = bizLicenseRespJson.getJSONObject("data");
                    if (licenseDataJson != null) {
                        bizLicenseResponse.setRegNum(licenseDataJson.getString("creditCode"));
                        bizLicenseResponse.setName(licenseDataJson.getString("companyName"));
                        bizLicenseResponse.setCapital(licenseDataJson.getString("registeredCapital"));
                        bizLicenseResponse.setPerson(licenseDataJson.getString("legalPerson"));
                        bizLicenseResponse.setAddress(licenseDataJson.getString("businessAddress"));
                        bizLicenseResponse.setBusiness(licenseDataJson.getString("businessScope"));
                        bizLicenseResponse.setType(licenseDataJson.getString("companyType"));
                        bizLicenseResponse.setPeriod(licenseDataJson.getString("validPeriod"));
                        bizLicenseResponse.setComposingForm(licenseDataJson.getString("companyForm"));
                        bizLicenseResponse.setSetDate(parseAliyunDateTime(licenseDataJson.getString("RegistrationDate"), "yyyy年MM月dd日"));
                        bizLicenseResponse.setRegistrationDate(parseAliyunDateTime(licenseDataJson.getString("RegistrationDate"), "yyyy年MM月dd日"));
                        // Validity dates use the compact pattern, so "20200101" becomes 1 Jan
                        // 2020; the other dates use the Chinese pattern.
                        bizLicenseResponse.setValidFromDate(parseAliyunDateTime(licenseDataJson.getString("validFromDate"), "yyyyMMdd"));
                        bizLicenseResponse.setValidToDate(parseAliyunDateTime(licenseDataJson.getString("validToDate"), "yyyyMMdd"));
                        bizLicenseResponse.setTitle(licenseDataJson.getString("title"));
                        bizLicenseResponse.setRequestId(response.getBody().getRequestId());

                    }
                }
            }
        } catch (Exception ex) {
            // As with ID cards, exceptions are logged and swallowed, which yields null or a partly
            // filled response.
            log.error("ParseIdCardOcrInfo.Error.Request={}", request, ex);
        }

        return bizLicenseResponse;
    }
}
