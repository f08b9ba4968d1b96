/*
 * Drives ValsaLinOcrEngine against responses registered with CloudApiStub per image URL, once with
 * the default client, which the first test expects to be aliyun, and once after switching
 * OcrConfig to tencent. The engine merges front and back ID-card results into one response and
 * maps licence fields and dates into typed responses; the assertions fix how each client's field
 * names and date formats land there.
 */
package com.valsalin.svc;

import com.alibaba.fastjson.JSONObject;
import com.valsalin.BaseTest;
import com.valsalin.framework.ocr.ValsaLinOcrEngine;
import com.valsalin.framework.ocr.config.OcrConfig;
import com.valsalin.framework.ocr.request.ValsaLinIdCardOcrRequest;
import com.valsalin.framework.ocr.request.ValsaLinOcrRequest;
import com.valsalin.framework.ocr.request.ValsaLinOcrType;
import com.valsalin.framework.ocr.response.ValsaLinBizLicenseOcrResponse;
import com.valsalin.framework.ocr.response.ValsaLinIdCardOcrResponse;
import com.valsalin.framework.ocr.response.ValsaLinOcrResponse;
import com.valsalin.stubs.svc.CloudApiStub;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Job 019-a: ID cards (front and back merged) and business licences through the Aliyun and Tencent clients.
 */
class OcrTest extends BaseTest {

    /**
     * These URLs serve only as lookup keys for registered responses; the unknown image used later
     * has none.
     */
    private static final String FRONT = "http://127.0.0.1/svc/idcard-front.jpg";
    private static final String BACK = "http://127.0.0.1/svc/idcard-back.jpg";
    private static final String LICENCE = "http://127.0.0.1/svc/licence.jpg";

    @Autowired
    ValsaLinOcrEngine engine;
    @Autowired
    OcrConfig ocrConfig;
    @Autowired
    CloudApiStub cloud;

    /**
     * Either side may be null; the tests send front only, back only or both.
     */
    private static ValsaLinIdCardOcrRequest idCard(String front, String back) {
        ValsaLinIdCardOcrRequest request = new ValsaLinIdCardOcrRequest();
        request.setIdCardFrontImageUrl(front);
        request.setIdCardBackImageUrl(back);
        return request;
    }

    private static ValsaLinOcrRequest licence(String url) {
        ValsaLinOcrRequest request = new ValsaLinOcrRequest();
        request.setImageUrl(url);
        // BIZ_LICENSE is set here because the Tencent licence call depends on it, as the untyped
        // case below shows.
        request.setOcrType(ValsaLinOcrType.BIZ_LICENSE);
        return request;
    }

    @Test
    void job019a_aliyunIdCardAndLicence() {
        // Aliyun front fields sit under data.face.data and back fields under data.back.data.
        cloud.putAliyunOcr(FRONT, JSONObject.parseObject("{\"data\":{\"face\":{\"data\":{\"name\":\"张三\",\"sex\":\"男\",\"ethnicity\":\"汉\","
                + "\"birthDate\":\"1990年01月02日\",\"address\":\"上海市浦东新区1号\",\"idNumber\":\"310101199001020011\"}}}}"));
        cloud.putAliyunOcr(BACK, JSONObject.parseObject("{\"data\":{\"back\":{\"data\":{\"issueAuthority\":\"浦东分局\","
                + "\"validPeriod\":\"2010.01.01-2030.01.01\"}}}}"));
        // Licence dates come in two forms: RegistrationDate in Chinese year-month-day form,
        // validFromDate and validToDate as eight digits.
        cloud.putAliyunOcr(LICENCE, JSONObject.parseObject("{\"data\":{\"creditCode\":\"91310000MA1FL0001X\",\"companyName\":\"测试有限公司\","
                + "\"legalPerson\":\"李四\",\"RegistrationDate\":\"2015年08月06日\",\"validFromDate\":\"20150806\",\"validToDate\":\"20350805\"}}"));

        ValsaLinOcrResponse<ValsaLinIdCardOcrResponse> response = engine.parseIdCardOcrInfo(idCard(FRONT, BACK));
        assertThat(response.getOcrClientTypeCode()).isEqualTo("aliyun");
        ValsaLinIdCardOcrResponse card = response.getContent();
        assertThat(card.getName()).isEqualTo("张三");
        assertThat(card.getIdNumber()).isEqualTo("310101199001020011");
        assertThat(DateFormatUtils.format(card.getBirth(), "yyyy-MM-dd")).isEqualTo("1990-01-02");
        // authority and validDate come from the back image while name and idNumber come from the
        // front, so both calls end in one response.
        assertThat(card.getAuthority()).isEqualTo("浦东分局");
        assertThat(card.getValidDate()).isEqualTo("2010.01.01-2030.01.01");

        ValsaLinBizLicenseOcrResponse lic = engine.parseBizLicenseOcrInfo(licence(LICENCE)).getContent();
        assertThat(lic.getRegNum()).isEqualTo("91310000MA1FL0001X");
        assertThat(lic.getPerson()).isEqualTo("李四");
        // validToDate is parsed from the eight-digit form into a Date.
        assertThat(DateFormatUtils.format(lic.getValidToDate(), "yyyy-MM-dd")).isEqualTo("2035-08-05");

        // an image the service cannot read: the client swallows the error
        assertThat(engine.parseIdCardOcrInfo(idCard("http://127.0.0.1/svc/unknown.jpg", null)).getContent()).isNull();
        assertThat(engine.parseBizLicenseOcrInfo(licence("http://127.0.0.1/svc/unknown.jpg")).getContent()).isNull();
    }

    @Test
    void job019a_tencentIdCardAndLicence() {
        // The Tencent front reports empty Authority and ValidDate and the back an empty Name; the
        // assertions expect the merge to keep the non-empty value from each side.
        cloud.putTencentOcr(FRONT, JSONObject.parseObject("{\"Name\":\"王五\",\"Sex\":\"女\",\"Nation\":\"汉\",\"Birth\":\"1991/02/03\","
                + "\"Address\":\"北京市1号\",\"IdNum\":\"110101199102030022\",\"Authority\":\"\",\"ValidDate\":\"\"}"));
        cloud.putTencentOcr(BACK, JSONObject.parseObject("{\"Name\":\"\",\"Authority\":\"东城分局\",\"ValidDate\":\"2011.01.01-2031.01.01\"}"));
        cloud.putTencentOcr(LICENCE, JSONObject.parseObject("{\"RegNum\":\"91110000MA0000002Y\",\"Name\":\"腾讯测试公司\",\"Person\":\"赵六\","
                + "\"SetDate\":\"2015年08月6日\",\"Period\":\"2015年08月6日至不约定期限\"}"));
        // OcrConfig is a shared bean, so the client type is saved and put back in finally for the
        // other tests.
        String configured = ocrConfig.getOcrClientType();
        try {
            ocrConfig.setOcrClientType("tencent");
            ValsaLinOcrResponse<ValsaLinIdCardOcrResponse> response = engine.parseIdCardOcrInfo(idCard(FRONT, BACK));
            assertThat(response.getOcrClientTypeCode()).isEqualTo("tencent");
            ValsaLinIdCardOcrResponse card = response.getContent();
            assertThat(card.getName()).isEqualTo("王五");
            // Tencent gives Birth with slashes, parsed to the same Date form as the Aliyun date.
            assertThat(DateFormatUtils.format(card.getBirth(), "yyyy-MM-dd")).isEqualTo("1991-02-03");
            assertThat(card.getAuthority()).isEqualTo("东城分局");
            assertThat(card.getValidDate()).isEqualTo("2011.01.01-2031.01.01");

            ValsaLinBizLicenseOcrResponse lic = engine.parseBizLicenseOcrInfo(licence(LICENCE)).getContent();
            assertThat(lic.getName()).isEqualTo("腾讯测试公司");
            assertThat(DateFormatUtils.format(lic.getSetDate(), "yyyy-MM-dd")).isEqualTo("2015-08-06");
            // The Period text ends in an open-ended term instead of a date, which maps to the
            // fixed end date asserted here.
            assertThat(DateFormatUtils.format(lic.getValidToDate(), "yyyy-MM-dd")).isEqualTo("2099-12-31");

            // only the back given; the Tencent licence call needs ocrType BIZ_LICENSE
            assertThat(engine.parseIdCardOcrInfo(idCard(null, BACK)).getContent().getAuthority()).isEqualTo("东城分局");
            ValsaLinOcrRequest untyped = licence(LICENCE);
            untyped.setOcrType(null);
            assertThat(engine.parseBizLicenseOcrInfo(untyped).getContent()).isNull();
            assertThat(engine.parseIdCardOcrInfo(idCard("http://127.0.0.1/svc/unknown.jpg", null)).getContent()).isNull();
        } finally {
            ocrConfig.setOcrClientType(configured);
        }
    }
}
