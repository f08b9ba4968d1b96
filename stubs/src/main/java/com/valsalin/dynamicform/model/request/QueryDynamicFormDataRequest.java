/*
 * Stand-in for the dynamic-form product's query request (com.valsalin.dynamicform, not available here).
 */
package com.valsalin.dynamicform.model.request;

import com.valsalin.framework.api.model.ApiRequest;
import com.valsalin.framework.model.search.CommonSearchRequest;

public class QueryDynamicFormDataRequest extends ApiRequest<CommonSearchRequest> {
}
