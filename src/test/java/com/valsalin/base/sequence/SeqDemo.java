/*
 * Entity for base_seq_demo; ASSIGN_ID has mybatis-plus assign the id on insert when none is set.
 */
package com.valsalin.base.sequence;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

@Data
@TableName("base_seq_demo")
public class SeqDemo {
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;
    private String title;
}
