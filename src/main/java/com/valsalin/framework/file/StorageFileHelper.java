/*
 * Chooses an IStorageFileProcessor from the manager's registry in one of three ways: by the
 * configured default name, by a schema prefix of a file URL, or by an exact schema tag. Each
 * lookup that finds nothing falls back to the configured default. When no registered name matches
 * that default either, the AliOssStorageFile bean is taken from the application context.
 */
package com.valsalin.framework.file;

import com.valsalin.framework.file.config.StorageFileProperties;
import com.valsalin.framework.file.impl.alioss.AliOssStorageFile;
import com.valsalin.framework.util.ApplicationContextHelper;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StorageFileHelper {

    private final StorageFileProcessorManager fileManager;

    private final StorageFileProperties fileConfig;

    @Autowired
    public StorageFileHelper(StorageFileProcessorManager fileManager, StorageFileProperties fileConfig) {
        this.fileManager = fileManager;
        this.fileConfig = fileConfig;
    }

    /**
     * 获取默认的客户端
     *
     * @return 客户端
     */
    public IStorageFileProcessor getDefaultStorageFileOperate() {
        // Names are compared ignoring case, so a configured name "OSS" matches a processor
        // registered as "oss"; a null configured name matches no registered name.
        for (String key : fileManager.getStorageFileOperateList().keySet()) {
            if (StringUtils.equalsIgnoreCase(fileConfig.getDefaultFileOperateName(), key)) {
                return fileManager.getStorageFileOperateList().get(key);
            }
        }

        return ApplicationContextHelper.getBean(AliOssStorageFile.class);
    }

    /**
     * 根据文件URl获取文件 客户端
     * @param fileName 文件URl
     * @return 客户端
     */
    public IStorageFileProcessor parseStorageFileOperate(String fileName) {
        for (IStorageFileProcessor storageFileOperate : fileManager.getStorageFileOperateList().values()) {
            String[] fileSchemaArray = storageFileOperate.getFileSchema();
            for (String fileSchema : fileSchemaArray) {
                // The first processor whose schema is a case-insensitive prefix of the URL wins,
                // and HashMap iteration order is unspecified, so prefixes shared across processors
                // have no fixed winner.
                if (StringUtils.startsWithIgnoreCase(fileName, fileSchema)) {
                    return storageFileOperate;
                }
            }
        }
        return getDefaultStorageFileOperate();
    }

    /**
     * 获取指定的客户端
     *
     * @param fileSchema 文件标示
     * @return 客户端
     */
    public IStorageFileProcessor getStorageFileOperate(String fileSchema) {
        //遍历所有的文件操作对象，直到找到包含了文件标示的对象为止！
        for (IStorageFileProcessor storageFileOperate : fileManager.getStorageFileOperateList().values()) {
            String[] fileSchemaArray = storageFileOperate.getFileSchema();
            for (String temp : fileSchemaArray) {
                // Unlike parseStorageFileOperate, the whole schema must equal the argument, not
                // just begin it.
                if (StringUtils.equalsIgnoreCase(fileSchema, temp)) {
                    return storageFileOperate;
                }
            }
        }
        return getDefaultStorageFileOperate();
    }

    /**
     * 获取当前配置的文件处理客户端
     *
     * @return 客户端名称
     */
    public String getCurrentStorageFileOperatorCode() {
        return fileConfig.getDefaultFileOperateName();
    }
}
