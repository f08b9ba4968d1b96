/*
 * Declares a public class with no fields or methods, only the implicit default constructor.
 */
package com.valsalin.framework.dingtalk.service.client;

public class DingTalkAuthClient {

}
