package com.valsalin.framework.ocr.utils;

import com.valsalin.framework.ocr.response.ValsaLinIdCardOcrResponse;

/**
 * 身份证正反面识别结果合并
 */
public class IdCardResponseWrapper {

    private IdCardResponseWrapper() {
    }

    /**
     * Face fields (name, sex, nation, birth, address, idNumber) come from the front, back fields
     * (authority, validDate) from the back; a field still null is then taken from the other side.
     * Either side may be null; both null give null.
     */
    public static ValsaLinIdCardOcrResponse wrapperIdCardResponse(ValsaLinIdCardOcrResponse front, ValsaLinIdCardOcrResponse back) {
        if (front == null && back == null) {
            return null;
        }
        ValsaLinIdCardOcrResponse face = front == null ? new ValsaLinIdCardOcrResponse() : front;
        ValsaLinIdCardOcrResponse emblem = back == null ? new ValsaLinIdCardOcrResponse() : back;
        ValsaLinIdCardOcrResponse response = new ValsaLinIdCardOcrResponse();
        response.setName(first(face.getName(), emblem.getName()));
        response.setSex(first(face.getSex(), emblem.getSex()));
        response.setNation(first(face.getNation(), emblem.getNation()));
        response.setBirth(first(face.getBirth(), emblem.getBirth()));
        response.setAddress(first(face.getAddress(), emblem.getAddress()));
        response.setIdNumber(first(face.getIdNumber(), emblem.getIdNumber()));
        response.setAuthority(first(emblem.getAuthority(), face.getAuthority()));
        response.setValidDate(first(emblem.getValidDate(), face.getValidDate()));
        return response;
    }

    private static <T> T first(T preferred, T other) {
        return preferred != null ? preferred : other;
    }
}
