/*
 * MyBatis mapper for a log table whose name the caller supplies on each call. selectLogCount and
 * selectLogList share an identical WHERE clause, so a count matches the rows that paging walks
 * through. Inserts go through BizLogSqlProvider, which builds the column list from the entity at
 * runtime. ${} parts are pasted into the SQL as text, while #{} values are bound as parameters.
 */
package com.valsalin.framework.bizlog.dao.mapper.mysql;

import com.valsalin.framework.bizlog.entity.BizLogInfo;
import com.valsalin.framework.jdbc.mybatis.extend.ExtensionMapper;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.InsertProvider;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface BizLogMapper extends ExtensionMapper<BizLogInfo> {

    /**
     * @Description  select count
     *
     */
    @Select(" <script> SELECT COUNT(1) FROM ${logTableName} WHERE operate_data_id = #{operateDataId} " +
            "AND operate_table_name IN " +
            "  <foreach item='item' index='index' collection='operateTableNameList' open='(' separator=',' close=')'> " +
            "  #{item}" +
            "  </foreach>  " +
            "<if test= 'operateTypeList != null and operateTypeList.size>0'> " +
            "            AND ( " +
            "           <foreach collection='operateTypeList' item='operateType' separator='OR' open='' close=''> " +
            "              operate_type_desc like CONCAT('%',ltrim(rtrim(#{operateType})),'%') " +
            "           </foreach> " +
            "              ) " +
            " </if>" +
            "<if test= 'updateContent != null'> AND operate_column_desc like CONCAT('%',ltrim(rtrim(#{updateContent})),'%')</if>" +
            "<if test= 'beforeUpdateValue != null'> AND before_update_value_desc like CONCAT('%',ltrim(rtrim(#{beforeUpdateValue})),'%')</if>" +
            "<if test= 'afterUpdateValue != null'> AND after_update_value_desc like CONCAT('%',ltrim(rtrim(#{afterUpdateValue})),'%')</if>" +
            "<if test= 'operateUserList != null and operateUserList.size>0'> " +
            "            AND ( " +
            "           <foreach collection='operateUserList' item='operateUser' separator='OR' open='' close=''> " +
            "              create_user_name like CONCAT('%',ltrim(rtrim(#{operateUser})),'%') " +
            "           </foreach> " +
            "              ) " +
            " </if>" +
            "<if test= 'beginTime != null'>  AND create_time <![CDATA[ >= ]]>#{beginTime}</if>" +
            "<if test= 'endTime != null'>  AND create_time <![CDATA[ <= ]]>#{endTime}</if>" +
            "</script> ")
    Integer selectLogCount(@Param("logTableName") String logTableName, @Param("operateDataId") Long operateDataId, @Param("operateTableNameList") List<String> operateTableNameList
            ,@Param("operateTypeList") List<String> operateTypeList, @Param("updateContent") String updateContent, @Param("beforeUpdateValue") String beforeUpdateValue
            ,@Param("afterUpdateValue") String afterUpdateValue, @Param("operateUserList") List<String> operateUserList,@Param("beginTime") Date beginTime
            ,@Param("endTime") Date endTime);


    /**
     * @Description  select list
     *
     */
    @Select(" <script> SELECT * FROM ${logTableName} WHERE operate_data_id = #{operateDataId} " +
            "AND operate_table_name IN " +
            " <foreach item='item' index='index' collection='operateTableNameList' open='(' separator=',' close=')'> " +
            "  #{item}" +
            "  </foreach>" +
            "<if test= 'operateTypeList != null and operateTypeList.size>0'> " +
            "            AND ( " +
            "           <foreach collection='operateTypeList' item='operateType' separator='OR' open='' close=''> " +
            "              operate_type_desc like CONCAT('%',ltrim(rtrim(#{operateType})),'%') " +
            "           </foreach> " +
            "              ) " +
            " </if>" +
            "<if test= 'updateContent != null'> AND operate_column_desc like CONCAT('%',ltrim(rtrim(#{updateContent})),'%')</if>" +
            "<if test= 'beforeUpdateValue != null'> AND before_update_value_desc like CONCAT('%',ltrim(rtrim(#{beforeUpdateValue})),'%')</if>" +
            "<if test= 'afterUpdateValue != null'> AND after_update_value_desc like CONCAT('%',ltrim(rtrim(#{afterUpdateValue})),'%')</if>" +
            "<if test= 'operateUserList != null and operateUserList.size>0'> " +
            "            AND ( " +
            "           <foreach collection='operateUserList' item='operateUser' separator='OR' open='' close=''> " +
            "              create_user_name like CONCAT('%',ltrim(rtrim(#{operateUser})),'%') " +
            "           </foreach> " +
            "              ) " +
            " </if>" +
            "<if test= 'beginTime != null'>  AND create_time <![CDATA[ >= ]]>#{beginTime}</if>" +
            "<if test= 'endTime != null'>  AND create_time <![CDATA[ <= ]]>#{endTime}</if>" +
            " order by create_time desc LIMIT #{start}, #{pageSize} " +
            "</script>")
    List<BizLogInfo> selectLogList(@Param("logTableName") String logTableName, @Param("operateDataId") Long operateDataId, @Param("operateTableNameList") List<String> operateTableNameList
            ,@Param("start") int start, @Param("pageSize") Integer pageSize, @Param("operateTypeList") List<String> operateTypeList, @Param("updateContent") String updateContent
            , @Param("beforeUpdateValue") String beforeUpdateValue,@Param("afterUpdateValue") String afterUpdateValue, @Param("operateUserList") List<String> operateUserList
            ,@Param("beginTime") Date beginTime, @Param("endTime") Date endTime);

    @InsertProvider(type = BizLogSqlProvider.class, method = "insertBizLogSql")
    int insertBizLogInfo(@Param("logTableName") String logTableName, @Param("operateLog") BizLogInfo operateLog);
}
