/*
 * Uploads a file to the default storage backend by first writing it to a unique local temp file,
 * taking either an input stream or a POI workbook. Both uploadFile overloads build the stored name
 * with getUploadSaveFileName, the temp path with buildLocalTempExcelFile and a dated remote
 * directory with getFileDirectoryPrefix. They then remove the temp file whether or not the upload
 * succeeds. Failures are logged and give a null return instead of an exception.
 */
package com.valsalin.framework.excel.util;

import cn.hutool.core.date.DateUtil;

import com.valsalin.framework.file.StorageFileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ResourceUtils;
import org.springframework.util.StreamUtils;

/**
 * @Description: 文件上传工具
 **/
public class FileUploadUtils {

  private static final Logger log = LoggerFactory.getLogger(FileUploadUtils.class);

  /**
   * Returns whatever the storage operation returns, or null if any step throws.
   */
  public static String uploadFile(String directoryPrefix, InputStream inputStream,
      StorageFileHelper storageFileHelper, String fileNamePrefix, String fileName, String fileExt, String username) {
    // 先写入本地临时文件, 再上传
    try {
      StringBuilder uploadSaveFileName = getUploadSaveFileName(fileNamePrefix, fileName);
      String fullFileName = buildLocalTempExcelFile(fileName, fileExt);
      File dest = new File(fullFileName);
      OutputStream out = new FileOutputStream(dest);
      try {
        StreamUtils.copy(inputStream, out);
        String uploadSavePath = getFileDirectoryPrefix(directoryPrefix);
        return storageFileHelper.getDefaultStorageFileOperate().uploadFile(uploadSavePath, uploadSaveFileName.toString(), fileExt, fullFileName, username);
      } finally {
        try {
          if (out != null) {
            out.close();
          }
        } finally {
          // Runs even when the upload fails; the parent delete removes only the per-call uuid
          // directory, and only once it is empty, so the date and export directories stay in
          // place.
          dest.delete();
          dest.getParentFile().delete();
        }
      }
    } catch (Exception e) {
      log.error("上传文件失败", e);
    }
    return null;
  }

  /**
   * 获取上传文件名称
   */
  public static StringBuilder getUploadSaveFileName(String fileNamePrefix, String fileName) {
    StringBuilder uploadSaveFileName = new StringBuilder();
    uploadSaveFileName.append(fileNamePrefix);
    if (StringUtils.isNotBlank(fileName)) {
      if (uploadSaveFileName.length() > 0) {
        uploadSaveFileName.append("-");
      }
      uploadSaveFileName.append(fileName);
    }
    return uploadSaveFileName;
  }

  public static String uploadFile(String directoryPrefix, Workbook workbook, StorageFileHelper storageFileHelper, String fileNamePrefix, String fileName, String fileExt, String username) {
    // 先写入本地临时文件, 再上传
    try {
      StringBuilder uploadSaveFileName = getUploadSaveFileName(fileNamePrefix, fileName);
      String fullFileName = buildLocalTempExcelFile(fileName, fileExt);
      File dest = new File(fullFileName);
      OutputStream out = new FileOutputStream(dest);
      try {
        workbook.write(out);
        String uploadSavePath = getFileDirectoryPrefix(directoryPrefix);
        return storageFileHelper.getDefaultStorageFileOperate().uploadFile(uploadSavePath, uploadSaveFileName.toString(), fileExt, fullFileName, username);
      } finally {
        try {
          if (out != null) {
            out.close();
          }
        } finally {
          dest.delete();
          dest.getParentFile().delete();
        }
      }
    } catch (Exception e) {
      log.error("上传文件失败", e);
    }
    return null;
  }

  /**
   * 获取当前文件日期目录
   */
  public static String getFileDirectoryPrefix(String prefix) {
    // Adds today's date as three path levels in yyyy/MM/dd form under the given prefix.
    return prefix + "/" + DateUtil.format(new Date(), "yyyy/MM/dd");
  }


  /**
   * 创建本地临时目录, 用于存储待上传的文件
   *
   * @param fileName 文件名
   * @param fileExt  文件后缀
   * @return 本地文件路径
   */
  public static String buildLocalTempExcelFile(String fileName, String fileExt) throws Exception {
    String tempPath = ResourceUtils.getURL("/home/admin/tmp/").getPath();
    // A 32-character hex UUID per call keeps concurrent exports from sharing a directory.
    String uuid = UUID.randomUUID().toString().replace("-", "");
    String currentDate = FastDateFormat.getInstance("yyyyMMdd").format(new Date());
    tempPath = tempPath + File.separator
        + currentDate
        + File.separator + "export"
        + File.separator + uuid
        + File.separator;
    File savePathInfo = new File(tempPath);
    // Throws if the directory is missing and mkdirs cannot create it; uploadFile then logs the
    // error and returns null.
    if (!savePathInfo.isDirectory()) {
      boolean mkResult = savePathInfo.mkdirs();
      if (!mkResult) {
        throw new Exception("ExportExcelEngine.buildLocalTempExcelFile MkDir Failed");
      }
    }

    // fileExt is appended with no separator, so it must carry its own dot: "report" with ".xlsx"
    // gives report.xlsx inside the uuid directory.
    return tempPath + fileName + fileExt;
  }

}
