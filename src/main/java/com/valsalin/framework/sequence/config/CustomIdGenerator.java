/*
 * Supplies MyBatis-Plus with entity ids by deriving a business key from each entity's class and
 * asking the sequence generator for the next id under that key.
 */
package com.valsalin.framework.sequence.config;

import cn.hutool.core.text.CharSequenceUtil;

import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.core.incrementer.IdentifierGenerator;
import com.valsalin.framework.sequence.IdSequenceGenerator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class CustomIdGenerator implements IdentifierGenerator {

    @Autowired
    @Lazy
    private IdSequenceGenerator idSequence;

    @Override
    public Long nextId(Object entity) {
        //优先使用@TableName的表名作为bizKey,否则使用类名的下划线形式.
        String bizKey = "";
        // A @TableName value takes precedence; otherwise the simple class name in underscore form
        // is the key, e.g. OrderItem becomes order_item.
        TableName tableName = entity.getClass().getAnnotation(TableName.class);
        if (tableName == null) {
            bizKey = CharSequenceUtil.toUnderlineCase(entity.getClass().getSimpleName());
        } else {
            bizKey = tableName.value();
        }
        // Entity classes that resolve to the same key share one sequence, so two classes both
        // annotated @TableName("order") draw ids from the same counter.
        return idSequence.generateId(bizKey);
    }
}
