/*
 * Entity for table base_ext_demo with two JSON-named fields, one plain column, and an ext object
 * marked @ExtendColumn that carries columns with no field of their own.
 */
package com.valsalin.base.jdbc;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.valsalin.framework.jdbc.mybatis.annotation.ExtendColumn;
import com.valsalin.framework.jdbc.mybatis.annotation.ExtendModel;
import lombok.Data;

@Data
@ExtendModel
@TableName("base_ext_demo")
public class ExtDemo {
    @JSONField(name = "id")
    private Long id;
    @JSONField(name = "demo_name")
    private String demoName;
    private Integer sizeNo;
    @ExtendColumn
    private JSONObject ext;
}
