/*
 * Declares MyBatis statements over business-log tables whose name is given on each call: an insert
 * built by BusinessLogSqlProvider, two counts and two paged selects. The table name goes into the
 * SQL text through ${logTableName}, while every other value is bound as a #{...} parameter, so
 * callers must pass an actual table name. The single-id methods filter by biz_type and business_id
 * plus optional conditions. The batch methods filter only by biz_type and an IN list of ids. Paged
 * results are ordered newest first by create_time and use LIMIT offset, count.
 */
package com.valsalin.framework.bizlog.mapper;

import com.valsalin.framework.bizlog.entity.BusinessLog;
import com.valsalin.framework.jdbc.mybatis.extend.ExtensionMapper;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.InsertProvider;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * In the filtered queries, each optional block is added only when its parameter is non-null, and
 * for lists also non-empty. Each list term is trimmed and matched as a substring; terms within one
 * list are joined with OR, and the groups with AND. afterDateList in the count and operateTypeList
 * in the list both match after_data, updateContent matches title, operateUserList matches
 * create_user_name, and beginTime and endTime bound create_time inclusively. So the same values
 * give a count that matches the list. Example: start 40 with pageSize 20 returns rows 41 to 60.
 */
@Mapper
public interface BusinessLogMapper extends ExtensionMapper<BusinessLog> {

	/**
	 * 根据表名插入日志数据
	 *
	 * @param logTableName
	 * @param businessLog
	 * @return
	 */
	@InsertProvider(type = BusinessLogSqlProvider.class, method = "insertBusinessLogSql")
	 Integer insertBusinessLogInfo(@Param("logTableName")  String logTableName,
                                   @Param("businessLog")BusinessLog businessLog);

	/**
	 * 数据更新次数
	 */
	@Select("<script>" +
			"SELECT COUNT(1) FROM ${logTableName} WHERE biz_type = #{bizType} AND business_id = #{businessId} " +
			"<if test= 'afterDateList != null and afterDateList.size>0'> " +
			"            AND (" +
			"            <foreach collection='afterDateList' item='afterData' separator='OR' open='' close=''>" +
			"               after_data like CONCAT('%',ltrim(rtrim(#{afterData})),'%')" +
			"            </foreach>" +
			"               )  " +
			"</if>" +
			"<if test= 'updateContent != null'> AND title like CONCAT('%',ltrim(rtrim(#{updateContent})),'%')</if>"+
			"<if test= 'operateUserList != null and operateUserList.size>0'> " +
			"            AND (" +
			"            <foreach collection='operateUserList' item='operateUser' separator='OR' open='' close=''>" +
			"               create_user_name like CONCAT('%',ltrim(rtrim(#{operateUser})),'%')" +
			"            </foreach>" +
			"               )  " +
			"</if>" +
			"<if test= 'beginTime != null'>  AND create_time <![CDATA[ >= ]]>#{beginTime}</if>"+
			"<if test= 'endTime != null'>  AND create_time <![CDATA[ <= ]]>#{endTime}</if>"+
			"</script>")
	Integer selectBusinessLogCount(@Param("logTableName")String logTableName,
									  @Param("bizType")String bizType,
									  @Param("businessId")String bizId,
									  @Param("afterDateList") List<String> afterDateList,
									  @Param("updateContent")String updateContent,
									  @Param("operateUserList")List<String> operateUserList,
									  @Param("beginTime") Date beginTime,
									  @Param("endTime") Date endTime);

	/**
	 * 数据更新次数
	 */
	@Select("<script>" +
			"SELECT COUNT(1) FROM ${logTableName} WHERE biz_type = #{bizType} AND business_id in (" +
			"<foreach collection='businessIdList' item='businessId' separator=','> #{businessId} </foreach>" +
			")" +
			"</script>")
	Integer selectBusinessLogListCount(@Param("logTableName")String logTableName,
									   @Param("bizType")String bizType,
									   @Param("businessIdList")List<Long> bizId);

	/**
	 * 查询日志数据
	 * @param logTableName
	 * @param bizType
	 * @param bizId
	 * @param start
	 * @param pageSize
	 * @return
	 */
	@Select("<script>" +
			"SELECT * FROM ${logTableName} WHERE biz_type = #{bizType}  AND business_id = #{businessId} " +
			"<if test= 'operateTypeList != null and operateTypeList.size>0'> " +
			"            AND (" +
			"            <foreach collection='operateTypeList' item='operateType' separator='OR' open='' close=''>" +
			"               after_data like CONCAT('%',ltrim(rtrim(#{operateType})),'%')" +
			"            </foreach>" +
			"               )  " +
			"</if>" +
			"<if test= 'updateContent != null'> AND title like CONCAT('%',ltrim(rtrim(#{updateContent})),'%')</if>"+
			"<if test= 'operateUserList != null and operateUserList.size>0'> " +
			"            AND (" +
			"            <foreach collection='operateUserList' item='operateUser' separator='OR' open='' close=''>" +
			"               create_user_name like CONCAT('%',ltrim(rtrim(#{operateUser})),'%')" +
			"            </foreach>" +
			"               )  " +
			"</if>" +
			"<if test= 'beginTime != null'>  AND create_time <![CDATA[ >= ]]>#{beginTime}</if>"+
			"<if test= 'endTime != null'>  AND create_time <![CDATA[ <= ]]>#{endTime}</if>"+
			"order by create_time desc LIMIT #{start}, #{pageSize}"+
			"</script>")
	List<BusinessLog> selectLogList(@Param("logTableName")String logTableName,
									  @Param("bizType")String bizType,
									  @Param("businessId")String bizId,
									  @Param("start") int start,
									  @Param("pageSize")Integer pageSize,
									  @Param("operateTypeList")List<String> operateTypeList,
									  @Param("updateContent")String updateContent,
									  @Param("operateUserList")List<String> operateUserList,
									  @Param("beginTime") Date beginTime,
									  @Param("endTime") Date endTime);

	/**
	 * 批量查询日志数据
	 * @param logTableName
	 * @param bizType
	 * @param bizIdList
	 * @param start
	 * @param pageSize
	 * @return
	 */
	@Select("<script>" +
			"SELECT * FROM ${logTableName} WHERE biz_type = #{bizType} AND business_id in ("+
			"<foreach collection='businessIdList' item='businessId' separator=','> #{businessId} </foreach> "+
			")"+
			"order by create_time desc LIMIT #{start}, #{pageSize}"+
			"</script>")
	List<BusinessLog> selectBatchLogList(@Param("logTableName")String logTableName,
										@Param("bizType")String bizType,
										@Param("businessIdList")List<Long> bizIdList,
										@Param("start") int start,
										@Param("pageSize")Integer pageSize);
}
