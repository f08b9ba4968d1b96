/*
 * Validates the JSON configuration of an import template and, when a file is supplied, checks its
 * header titles against that configuration. checkExcelTemplateConfig drives the flow: it requires
 * a JSON object with a masterTable entry and requires slaveTable and realTimeDict to be JSON
 * arrays when present. It then runs the foreign-key check, the dictionary check and the file-type
 * handler's title check in that order. The check methods report problems by throwing
 * IllegalArgumentException, which the driver turns into a failed result carrying the message;
 * called directly, they let the exception through.
 */
package com.valsalin.framework.excel.util;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.framework.excel.handler.FileImportHandlerFactory;
import com.valsalin.framework.excel.model.ExcelVerifyResultDTO;
import com.valsalin.framework.excel.model.FileType;
import com.valsalin.framework.excel.model.ImportTableConfig;
import com.valsalin.framework.excel.model.RealTimeDictConfig;

import java.io.InputStream;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * @Description: excel导入工具
 **/
public class ImportExcelConfigUtil {

  private static final Logger log = LoggerFactory.getLogger(ImportExcelConfigUtil.class);

  public static final String SLAVE_TABLE = "slaveTable";
  public static final String MASTER_TABLE = "masterTable";
  public static final String REAL_TIME_DICT = "realTimeDict";


  public static final String ERROR_MSG_PREFIX = "导入模板与选择的模板类型不匹配, ";
  public static final String ERROR_CONFIG_MSG_PREFIX = "模板配置错误, ";


  /**
   * 校验模板配置, 传入excel时同时校验标题
   *
   * @param configStr   配置文件
   * @param inputStream excel
   * @return 是否通过校验
   */
  public static ExcelVerifyResultDTO checkExcelTemplateConfig(String configStr, InputStream inputStream) {
    // Uses EXCEL as the file type for the title check.
    return checkExcelTemplateConfig(configStr, inputStream, FileType.EXCEL);
  }

  public static ExcelVerifyResultDTO checkExcelTemplateConfig(String configStr, InputStream inputStream, FileType fileType) {

    try {
      if (!isJsonObject(configStr)) {
        return ExcelVerifyResultDTO.fail(ERROR_CONFIG_MSG_PREFIX + "模板配置非json格式");
      }
      JSONObject jsonObject = JSON.parseObject(configStr);
      String masterTable = jsonObject.getString(MASTER_TABLE);
      if (StringUtils.isBlank(masterTable)) {
        return ExcelVerifyResultDTO.fail(ERROR_CONFIG_MSG_PREFIX + "主表未配置");
      }
      ImportTableConfig masterTableConfig = JSON.parseObject(masterTable, ImportTableConfig.class);

      String slaveTable = jsonObject.getString(SLAVE_TABLE);
      if (StringUtils.isNotBlank(slaveTable) && !isJsonArray(slaveTable)) {
        return ExcelVerifyResultDTO.fail(ERROR_CONFIG_MSG_PREFIX + "子表模板配置非json格式");
      }
      String realTimeDict = jsonObject.getString(REAL_TIME_DICT);
      if (StringUtils.isNotBlank(realTimeDict) && !isJsonArray(realTimeDict)) {
        return ExcelVerifyResultDTO.fail(ERROR_CONFIG_MSG_PREFIX + "数据字典配置非json格式");
      }
      // A missing slaveTable or realTimeDict leaves its list null, and both checks below treat
      // null like an empty list and return at once.
      List<ImportTableConfig> slaveTableConfig = StringUtils.isNotEmpty(slaveTable) ? JSON.parseArray(slaveTable, ImportTableConfig.class) : null;
      List<RealTimeDictConfig> realTimeDictConfigList = StringUtils.isNotBlank(realTimeDict) ? JSON.parseArray(realTimeDict, RealTimeDictConfig.class) : null;

      checkTemplateForeignKey(masterTableConfig, slaveTableConfig);

      checkRealDictConfig(realTimeDictConfigList);
      // The title check runs only when a stream is given, so passing null validates the
      // configuration alone.
      if (null != inputStream) {
        // 检查标题
        FileImportHandlerFactory.getFileImportHandler(fileType).checkTitle(inputStream, masterTableConfig, slaveTableConfig);
      }
    } catch (Exception e) {
      // Any exception, including Assert failures and handler errors, becomes a failed result with
      // the exception's message instead of propagating.
      return ExcelVerifyResultDTO.fail(e.getMessage());
    }
    return ExcelVerifyResultDTO.success("");
  }

  /**
   * 校验标题
   */
  public static void checkExcelTile(InputStream inputStream, ImportTableConfig masterTableConfig, List<ImportTableConfig> slaveTableConfig) {
    // Picks the handler from the master config's own file type rather than from a caller-supplied
    // one, and lets any error reach the caller.
    FileImportHandlerFactory.getFileImportHandler(masterTableConfig.getFileType()).checkTitle(inputStream, masterTableConfig, slaveTableConfig);
  }

  public static void checkTemplateForeignKey(ImportTableConfig masterTableConfig, List<ImportTableConfig> slaveTableConfig) {
    if (CollectionUtils.isEmpty(slaveTableConfig)) {
      return;
    }
    // The master table needs at least one column flagged foreign; only the first is looked up, and
    // if there is none, Assert.notNull throws IllegalArgumentException.
    ImportTableConfig.ImportColumnConfig masterForeignColumn = masterTableConfig.getColumns().stream().filter(a -> a.isForeign()).findFirst().orElse(null);
    Assert.notNull(masterForeignColumn, String.format("模板配置错误, 主表:%s, 唯一键未配置", masterTableConfig.getTableName()));

    slaveTableConfig.forEach(importTableConfig -> {
      // Each child table must flag exactly one foreign column: zero fails, and so does a child
      // whose columns a and b are both foreign, which gives a count of 2.
      Long count = importTableConfig.getColumns().stream().filter(a -> a.isForeign()).count();
      if (count != 1) {
        throw new IllegalArgumentException(String.format("模板配置错误, 子表:%s, 关联主表唯一键未配置", importTableConfig.getTableName()));
      }
    });
  }

  public static void checkRealDictConfig(List<RealTimeDictConfig> realTimeDictConfigList) {
    if (CollectionUtils.isEmpty(realTimeDictConfigList)) {
      return;
    }
    // Stops at the first problem: a dictionary needs a sheet name and a non-empty detail list, and
    // each detail needs an application name, a table name and column names.
    realTimeDictConfigList.stream().forEach(dict -> {
      if (StringUtils.isBlank(dict.getSheetName())) {
        throw new IllegalArgumentException("模板配置错误, 未配置字典sheetName");
      }
      if (CollUtil.isEmpty(dict.getDetailList())) {
        throw new IllegalArgumentException("模板配置错误, " + dict.getSheetName() + "未配置字典明细");
      }
      dict.getDetailList().stream().forEach(dictConfigDetail -> {
        if (StringUtils.isBlank(dictConfigDetail.getApplicationName())) {
          throw new IllegalArgumentException("模板配置错误, " + dict.getSheetName() + "字典明细未配置应用名称");
        }
        if (StringUtils.isBlank(dictConfigDetail.getTableName())) {
          throw new IllegalArgumentException("模板配置错误, " + dict.getSheetName() + "字典明细未配置表名");
        }
        if (StringUtils.isBlank(dictConfigDetail.getColumnNames())) {
          throw new IllegalArgumentException("模板配置错误, " + dict.getSheetName() + "子弹明细未配置字段");
        }
      });
    });
  }

  public static boolean isJsonObject(String content) {
    // Blank input is rejected before parsing; otherwise any parse exception means false.
    if (StringUtils.isBlank(content)) return false;

    try {
      JSONObject.parseObject(content);
      return true;
    } catch (Exception ignored) {
    }
    return false;
  }

  public static boolean isJsonArray(String content) {
    // Same rule as isJsonObject, but the content must parse as a JSON array.
    if (StringUtils.isBlank(content)) return false;
    try {
      JSONObject.parseArray(content);
      return true;
    } catch (Exception ignored) {
    }
    return false;
  }
}
