/*
 * Resolves the table name used as a sequence's business key: the MyBatis-Plus @TableName value
 * when present, else the class's simple name in snake case.
 */
package com.valsalin.framework.sequence;

import cn.hutool.core.text.CharSequenceUtil;

import com.baomidou.mybatisplus.annotation.TableName;

import org.springframework.util.Assert;

public class SequenceModelUtil {

    public static String getTableName(Class<?> modelClass) {

        Assert.isTrue(modelClass != null, "modelClass Cannot Be null!");

        // 获取TableName 注解
        TableName tableNameAnnotation = modelClass.getAnnotation(TableName.class);

        String bizKey;
        if (tableNameAnnotation == null) {
            // For example, OrderItem becomes order_item.
            bizKey = CharSequenceUtil.toUnderlineCase(modelClass.getSimpleName());
        } else {
            bizKey = tableNameAnnotation.value();
        }
        return bizKey;
    }
}
