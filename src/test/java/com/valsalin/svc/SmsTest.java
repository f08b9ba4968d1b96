/*
 * Sends SMS through SmsHelper by template key and checks what reaches each channel: CloudApiStub
 * records Aliyun sends, and WwtlSmsStub stores WWTL messages by bizId. The channel comes from
 * SmsConfig, and the WWTL credentials and debug flag from WwtlSmsProperties; tests that change
 * these shared beans put the old values back in finally.
 */
package com.valsalin.svc;

import com.alibaba.fastjson.JSONObject;
import com.valsalin.BaseTest;
import com.valsalin.framework.sms.SendSmsResult;
import com.valsalin.framework.sms.SmsConfig;
import com.valsalin.framework.sms.SmsHelper;
import com.valsalin.framework.sms.SmsResources;
import com.valsalin.framework.sms.wwtl.config.WwtlSmsProperties;
import com.valsalin.stubs.svc.CloudApiStub;
import com.valsalin.stubs.svc.WwtlSmsStub;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

/**
 * Jobs 023-a and 023-b: SMS by template key through the Aliyun and WWTL channels.
 */
class SmsTest extends BaseTest {

    @Autowired
    SmsHelper smsHelper;
    @Autowired
    SmsConfig smsConfig;
    @Autowired
    CloudApiStub cloud;
    @Autowired
    WwtlSmsStub wwtl;
    @Autowired
    WwtlSmsProperties wwtlProperties;

    /**
     * LinkedHashMap keeps insertion order, which the WWTL test relies on: Params arrive as the
     * values in this order.
     */
    private static Map<String, String> params() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("code", "4321");
        params.put("minutes", "5");
        return params;
    }

    @Test
    void job023a_aliyunChannel() {
        SendSmsResult single = smsHelper.sendSmsMessage(SmsResources.VERIFICATION_CODE, "13800000001", params(), null);
        assertThat(single.isSuccess()).isTrue();
        // The recorded list can hold other sends, so this one is picked out by the bizId in the
        // result.
        CloudApiStub.SentSms sent = cloud.getSentSms().stream().filter(s -> s.getBizId().equals(single.getBizId())).findFirst().orElseThrow();
        assertThat(sent.getPhones()).containsExactly("13800000001");
        assertThat(sent.getSignName()).isEqualTo("test-sign");
        assertThat(sent.getTemplateCode()).isEqualTo("SMS_0001");
        assertThat(sent.getParams()).containsEntry("code", "4321");

        // A batch goes out as one message holding both phones in the given order.
        SendSmsResult batch = smsHelper.batchSendSmsMessage(SmsResources.VERIFICATION_CODE, List.of("13800000002", "13800000003"), params(), null);
        assertThat(batch.isSuccess()).isTrue();
        assertThat(cloud.getSentSms()).anySatisfy(s -> assertThat(s.getPhones()).containsExactly("13800000002", "13800000003"));

        // A refused number produces a failed result carrying the service's message, not an
        // exception.
        cloud.refusePhone("13800000099");
        SendSmsResult refused = smsHelper.sendSmsMessage(SmsResources.VERIFICATION_CODE, "13800000099", params(), null);
        assertThat(refused.isSuccess()).isFalse();
        assertThat(refused.getMessage()).contains("refused number");

        // Counted first so the check after the call shows that an unknown template key fails
        // before anything is sent.
        int before = cloud.getSentSms().size();
        assertThatThrownBy(() -> smsHelper.sendSmsMessage("no-such-template", "13800000001", params(), null))
                .isInstanceOf(RuntimeException.class).hasMessageContaining("no-such-template");
        assertThat(cloud.getSentSms()).hasSize(before);
    }

    @Test
    void job023b_wwtlChannel() {
        String configured = smsConfig.getChannelCode();
        try {
            // Upper-case WWTL here and lower-case wwtl in the next test both select the same
            // channel.
            smsConfig.setChannelCode("WWTL");
            SendSmsResult batch = smsHelper.batchSendSmsMessage(SmsResources.VERIFICATION_CODE, List.of("13900000001", "13900000002"), params(), null);
            assertThat(batch.isSuccess()).isTrue();
            assertThat(batch.getMessage()).isEqualTo("成功");
            JSONObject received = wwtl.getMessage(batch.getBizId());
            assertThat(received.getString("TemplateSms")).isEqualTo("SMS_0001");
            assertThat(received.getInteger("ProductId")).isEqualTo(1);
            // TempParams holds one entry per mobile, each with the parameter values in map order
            // and without the keys.
            assertThat(received.getJSONArray("TempParams").toJavaList(JSONObject.class))
                    .extracting(p -> p.getString("Mobile"), p -> p.getJSONArray("Params").toJavaList(String.class))
                    .containsExactly(tuple("13900000001", List.of("4321", "5")),
                            tuple("13900000002", List.of("4321", "5")));

            // With null params the message still goes out, with an empty Params list.
            SendSmsResult single = smsHelper.sendSmsMessage(SmsResources.VERIFICATION_CODE, "13900000003", null, null);
            assertThat(single.isSuccess()).isTrue();
            assertThat(wwtl.getMessage(single.getBizId()).getJSONArray("TempParams").getJSONObject(0).getJSONArray("Params")).isEmpty();
        } finally {
            smsConfig.setChannelCode(configured);
        }
    }

    @Test
    void wwtlRefusedSignatureAndDebugMode() {
        String configured = smsConfig.getChannelCode();
        String password = wwtlProperties.getPassword();
        try {
            smsConfig.setChannelCode("wwtl");
            // A wrong password makes the WWTL side reject the signature, and its message comes
            // back as the result text.
            wwtlProperties.setPassword("not-the-password");
            SendSmsResult refused = smsHelper.sendSmsMessage(SmsResources.VERIFICATION_CODE, "13900000004", params(), null);
            assertThat(refused.isSuccess()).isFalse();
            assertThat(refused.getMessage()).isEqualTo("wrong AccessKey");
            // debug: the canned success, nothing sent
            wwtlProperties.setDebug(true);
            SendSmsResult debug = smsHelper.sendSmsMessage(SmsResources.VERIFICATION_CODE, "13900000004", params(), null);
            assertThat(debug.isSuccess()).isTrue();
            assertThat(wwtl.getMessage(debug.getBizId())).isNull();
        } finally {
            // Debug, password and channel are reset in finally because the property and config
            // beans are shared with the other tests.
            wwtlProperties.setDebug(false);
            wwtlProperties.setPassword(password);
            smsConfig.setChannelCode(configured);
        }
    }
}
