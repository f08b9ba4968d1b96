package com.valsalin.framework.ocr.response;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

import java.util.Date;

/**
 * 营业执照ocr响应串结果
 * @other <p>文件名称: ValsaLinBizLicenseOcrResponse</p>
 */
@Data
public class ValsaLinBizLicenseOcrResponse {

    /**
     * 统一社会信用代码
     */
    @JSONField(name = "RegNum")
    private String regNum;

    /**
     * 企业名称
     */
    @JSONField(name = "Name")
    private String name;

    /**
     * 注册资本
     */
    @JSONField(name = "Capital")
    private String capital;

    /**
     * 法定代表人
     */
    @JSONField(name = "Person")
    private String person;

    /**
     * 经营场所
     */
    @JSONField(name = "Address")
    private String address;

    /**
     * 经营范围
     */
    @JSONField(name = "Business")
    private String business;

    /**
     * 企业类型
     */
    @JSONField(name = "Type")
    private String type;

    /**
     * 营业期限
     */
    @JSONField(name = "Period")
    private String period;

    /**
     * 组织形式
     */
    @JSONField(name = "ComposingForm")
    private String composingForm;

    /**
     * 成立日期
     */
    @JSONField(name = "SetDate", format = "yyyy-MM-dd")
    private Date setDate;

    /**
     * 图片异常告警编码
     */
    @JSONField(name = "RecognizeWarnCode")
    private Long[] recognizeWarnCode;

    /**
     * 图片异常告警信息
     */
    @JSONField(name = "RecognizeWarnMsg")
    private String[] recognizeWarnMsg;

    /**
     * 重复提交检测. 0=>未重复提交，1=>重复提交，-1=>不检测
     */
    @JSONField(name = "IsDuplication")
    private Long isDuplication;

    /**
     * 登记日期
     */
    @JSONField(name = "RegistrationDate", format = "yyyy-MM-dd")
    private Date registrationDate;
     /***
      * 图片旋转角度
      */
    @JSONField(name = "Angle")
    private Float angle;
    /***
     * 国徽标记
     */
    @JSONField(name = "NationalEmblem")
    private Boolean nationalEmblem;

    /***
     * 二维码标记
     */
    @JSONField(name = "QrCode")
    private Boolean qrCode;
    /***
     * 印章标记
     */
    @JSONField(name = "Seal")
    private Boolean seal;

    /***
     * 证件名称
     */
    @JSONField(name = "Title")
    private String title;
    /***
     * 证件编号
     */
    @JSONField(name = "SerialNumber")
    private String serialNumber;
    /***
     * 登记机关
     */
    @JSONField(name = "RegistrationAuthority")
    private String registrationAuthority;
    /***
     * 有效期起始日期
     */
    @JSONField(name = "validFromDate", format = "yyyy-MM-dd")
    private Date validFromDate;
    /***
     * 有效期结束日期
     */
    @JSONField(name = "ValidToDate", format = "yyyy-MM-dd")
    private Date validToDate;
    /***
     * 请求ID
     */
    @JSONField(name = "RequestId", format = "yyyy-MM-dd")
    private String requestId;

}
