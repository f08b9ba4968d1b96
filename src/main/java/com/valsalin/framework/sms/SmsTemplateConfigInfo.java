/*
 * One template entry: the provider's template code and the sign name sent with it.
 */
package com.valsalin.framework.sms;

import lombok.Data;

@Data
public class SmsTemplateConfigInfo {
    private String templateCode;
    private String signName;
}
