package com.valsalin.framework.ocr.response;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

import java.util.Date;

/**
 * 身份证ocr响应串结果
 * @other <p>文件名称: ValsaLinIdCardOcrResponse</p>
 */
@Data
public class ValsaLinIdCardOcrResponse {

    /**
     * 姓名
     */
    @JSONField(name = "Name")
    private String name;

    /**
     * 性别
     */
    @JSONField(name = "Sex")
    private String sex;

    /**
     * 民族
     */
    @JSONField(name = "Nation")
    private String nation;

    /**
     * 出生日期
     */
    @JSONField(name = "Birth")
    private Date birth;

    /**
     * 住址
     */
    @JSONField(name = "Address")
    private String address;

    /**
     * 身份证号
     */
    @JSONField(name = "IdNum")
    private String idNumber;

    /**
     * 发证机关
     */
    @JSONField(name = "Authority")
    private String authority;

    /**
     * 有效期限
     */
    @JSONField(name = "ValidDate")
    private String validDate;
}
