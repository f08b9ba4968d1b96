/*
 * Registers the Spring beans that carry the StorageFile annotation and implement
 * IStorageFileProcessor with the shared StorageFileProcessorManager once each bean is initialized,
 * keyed by the annotation's name; other beans pass through unchanged.
 */
package com.valsalin.framework.file;

import com.valsalin.framework.file.annotation.StorageFile;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

@Component
public class StorageFileBeanPostProcessor implements BeanPostProcessor {

    private final StorageFileProcessorManager storageFileProcessorManager;

    @Autowired
    public StorageFileBeanPostProcessor(StorageFileProcessorManager storageFileProcessorManager) {
        this.storageFileProcessorManager = storageFileProcessorManager;
    }

    @Override
    @Nullable
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // The annotation is read from the bean's runtime class and is not declared inherited, so a
        // subclass of an annotated class finds no annotation and is not registered.
        StorageFile storageFile = bean.getClass().getAnnotation(StorageFile.class);
        if (storageFile != null && bean instanceof IStorageFileProcessor) {
            storageFileProcessorManager.addStorageFileProcessor(storageFile.name(), (IStorageFileProcessor) bean);
        }
        return bean;
    }

}
