/*
 * Builds the TDMQ SDK client from the secret id, secret key, endpoint and region in the injected
 * config on the first call to buildRocketMqClient, and returns that same instance on every later
 * call. Config values read after that first build have no effect on the client.
 */
package com.valsalin.framework.mq.impl.tencent;

import com.tencentcloudapi.common.Credential;
import com.tencentcloudapi.common.profile.ClientProfile;
import com.tencentcloudapi.common.profile.HttpProfile;
import com.tencentcloudapi.tdmq.v20200217.TdmqClient;
import com.valsalin.framework.mq.impl.tencent.config.TencentRocketMqSdkConfig;

import org.springframework.stereotype.Component;

@Component
public class TencentRocketMqClientBuilder {

	private final TencentRocketMqSdkConfig tencentRocketMqSdkConfig;
	/**
	 * Stays null until the first buildRocketMqClient call fills it.
	 */
	private TdmqClient tdmqClient;

	public TdmqClient buildRocketMqClient() {
		/*
		 * 实例化一个认证对象，入参需要传入腾讯云账户 SecretId 和 SecretKey，客户端只在首次调用时创建
		 */
		if (tdmqClient == null) {
			Credential cred = new Credential(tencentRocketMqSdkConfig.getSecretId(), tencentRocketMqSdkConfig.getSecretKey());
			HttpProfile httpProfile = new HttpProfile();
			// The endpoint goes into the HTTP profile, while the region is passed to the client
			// constructor separately.
			httpProfile.setEndpoint(tencentRocketMqSdkConfig.getInstanceEndpoint());
			ClientProfile clientProfile = new ClientProfile();
			clientProfile.setHttpProfile(httpProfile);
			tdmqClient = new TdmqClient(cred, tencentRocketMqSdkConfig.getInstanceRegion(), clientProfile);
		}
		return tdmqClient;
	}

	public TencentRocketMqClientBuilder(final TencentRocketMqSdkConfig tencentRocketMqSdkConfig) {
		this.tencentRocketMqSdkConfig = tencentRocketMqSdkConfig;
	}

}
