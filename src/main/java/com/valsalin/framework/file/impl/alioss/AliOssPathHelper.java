/*
 * Normalizes OSS object keys: folder prefixes lose their leading slashes and gain exactly one
 * trailing slash, file keys only lose their leading slashes, and whether a key counts as a folder
 * or a file depends only on whether it ends with a slash.
 */
package com.valsalin.framework.file.impl.alioss;

import org.apache.commons.lang3.StringUtils;

/**
 * Alioss 路径帮助类
 */
public class AliOssPathHelper {

    private AliOssPathHelper() {
    }

    public static final String ALI_OSS_FILE_PATH_COMBINE = "/";

    /**
     * 格式化文件夹
     */
    public static String formatOssFolder(String ossFolderName) {
        if (StringUtils.isEmpty(ossFolderName)) {
            return "";
        }
        // Strips every leading slash, not just one, so "//a/b" becomes "a/b" and then gets "/"
        // appended, giving "a/b/"; an input made only of slashes ends as "/".
        while (StringUtils.startsWith(ossFolderName, ALI_OSS_FILE_PATH_COMBINE)) {
            ossFolderName = ossFolderName.substring(1);
        }
        // 结尾必须为 "/"
        if (!StringUtils.endsWith(ossFolderName, ALI_OSS_FILE_PATH_COMBINE)) {
            ossFolderName += ALI_OSS_FILE_PATH_COMBINE;
        }
        return ossFolderName;
    }

    /**
     * 格式化OSS文件名
     */
    public static String formatOssFileName(String ossFileName) {
        if (StringUtils.isEmpty(ossFileName)) {
            return "";
        }
        while (StringUtils.startsWith(ossFileName, ALI_OSS_FILE_PATH_COMBINE)) {
            ossFileName = ossFileName.substring(1);
        }
        return ossFileName;
    }

    /**
     * 是否OSS文件名
     */
    public static boolean isOssFileName(String value) {
        // A null value counts as a file name, because endsWithIgnoreCase returns false for null.
        return !StringUtils.endsWithIgnoreCase(value, ALI_OSS_FILE_PATH_COMBINE);
    }


    /**
     * 是否OSS文件夹
     */
    public static boolean isOssFolder(String value) {
        return StringUtils.endsWithIgnoreCase(value, ALI_OSS_FILE_PATH_COMBINE);
    }
}
