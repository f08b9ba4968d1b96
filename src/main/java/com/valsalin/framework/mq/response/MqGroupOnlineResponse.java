/*
 * Whether a consumer group is online, with the client IPs reported as online.
 */
package com.valsalin.framework.mq.response;

import lombok.Data;

import java.util.List;

@Data
public class MqGroupOnlineResponse {
    private boolean online;
    private String groupId;
    private List<String> onlineIpList;
}
