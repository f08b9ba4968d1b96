// Stand-in for the dynamic-form save response (outside product): the new row id, as 003 reads it.
package com.valsalin.dynamicform.model.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SaveDynamicFormDataResponse {

    private Long dataId;
}
