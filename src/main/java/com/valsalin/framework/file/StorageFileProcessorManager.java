/*
 * Holds the name-to-processor registry that StorageFileBeanPostProcessor fills during context
 * startup and that StorageFileHelper reads for its lookups. Names must be unique, so a second
 * registration under a name that is already taken is rejected.
 */
package com.valsalin.framework.file;

import com.valsalin.framework.file.exception.StorageFileBeanDuplicateException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
class StorageFileProcessorManager {

    private static final Logger log = LoggerFactory.getLogger(StorageFileProcessorManager.class);

    /**
     * 文件操作对象
     */
    private final Map<String, IStorageFileProcessor> storageFileOperateList = new HashMap<>(8);

    public StorageFileProcessorManager() {
    }

    /**
     * 增加文件处理客户端
     *
     * @param name                文件处理客户端名称
     * @param storageFileOperate 文件处理客户端
     * @throws StorageFileBeanDuplicateException 名称已存在时
     */
    public void addStorageFileProcessor(String name, IStorageFileProcessor storageFileOperate) throws StorageFileBeanDuplicateException {
        // A repeated name throws StorageFileBeanDuplicateException, a BeansException, so the
        // second bean's creation fails instead of silently replacing the first processor.
        if (storageFileOperateList.containsKey(name)) {
            throw new StorageFileBeanDuplicateException("StorageFile.Bean.Exist.Name=" + name);
        }
        storageFileOperateList.put(name, storageFileOperate);
        if (log.isInfoEnabled()) {
            log.info("StorageFileManager.AddFileOperate.Name={},Class={}", name, storageFileOperate.getClass());
        }
    }

    public Map<String, IStorageFileProcessor> getStorageFileOperateList() {
        // The live map is returned, not a copy, so callers see later registrations and can modify
        // it.
        return storageFileOperateList;
    }
}
