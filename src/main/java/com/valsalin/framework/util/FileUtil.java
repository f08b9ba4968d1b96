/*
 * Downloads an HTTP resource to a local file, builds unique temporary file paths, and converts
 * byte counts into B, KB, MB or GB values rounded to two decimals. The public size lookup reads a
 * file's length through hutool and passes it to the private overload that does the unit
 * conversion. getFileSizeWithMb fixes the unit at MB. The only shared state is the logger. main is
 * a runnable demo of the size and percentage arithmetic.
 */
package com.valsalin.framework.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ResourceUtils;

/**
 * 本地文件工具类
 *
 */
public class FileUtil {

    private static final Logger log = LoggerFactory.getLogger(FileUtil.class);

    /**
     * 文件大小保留单位(精确到 B)
     */
    public static final int SIZE_TYPE_B = 1;

    /**
     * 文件大小保留单位(精确到 KB)
     */
    public static final int SIZE_TYPE_KB = 2;

    /**
     * 文件大小保留单位(精确到 MB)
     */
    public static final int SIZE_TYPE_MB = 3;

    /**
     * 文件大小保留单位(精确到 GB)
     */
    public static final int SIZE_TYPE_GB = 4;


    /**
     * 网络上的文件下载到本地
     *
     * @param webFileUrl   网站文件路径
     * @param localFileUrl 目标文件路径
     * @return 下载成功返回 true
     * @throws Exception
     */
    public static boolean downLoadFile(String webFileUrl, String localFileUrl) throws Exception {
        //创建目录
        cn.hutool.core.io.FileUtil.mkParentDirs(localFileUrl);
        // The method either returns true after the copy loop completes or throws, so callers never
        // see false.
        boolean flag = false;
        final URL url = new URL(webFileUrl);
        final HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();
        // Both timeouts are 6000 ms, so a slow connect or any single stalled read ends in an
        // exception after six seconds.
        urlCon.setConnectTimeout(6000);
        urlCon.setReadTimeout(6000);
        // getResponseCode sends the request. Any status other than 200 throws here, before the
        // FileOutputStream is opened, so the target file is not created, although its parent
        // directories already exist.
        final int code = urlCon.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            throw new Exception("文件读取失败");
        }
        final DataInputStream in = new DataInputStream(urlCon.getInputStream());
        final DataOutputStream out = new DataOutputStream(new FileOutputStream(localFileUrl));
        final byte[] buffer = new byte[2048];
        int count = 0;
        try {
            // read returns -1 at end of stream, which stops the loop. A 5000-byte body is written
            // in chunks of 2048, 2048 and 904 bytes.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Errors while closing are printed and swallowed, so they do not replace the method's
            // result.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        flag = true;
        return flag;

    }


    /**
     * 构造本地临时文件路径
     *
     * @param fileName 文件名称
     * @param fileExt  文件后缀
     * @return 临时文件全路径
     */
    public String buildTempLocalFilePath(String fileName, String fileExt) throws Exception {
        /* 临时目录根路径 */
        String tempPath = ResourceUtils.getURL("/home/admin/tmp/").getPath();
        // Removing the hyphens leaves 32 hex characters, giving each call its own directory.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        String currentDate = FastDateFormat.getInstance("yyyyMMdd").format(new Date());

        /* 按日期和随机目录区分临时文件 */
        tempPath += File.separator + currentDate + File.separator + uuid + File.separator;
        File savePathInfo = new File(tempPath);
        // mkdirs creates every missing level. A false result throws instead of returning a path in
        // a directory that does not exist.
        if (!savePathInfo.isDirectory()) {
            boolean mkResult = savePathInfo.mkdirs();
            if (!mkResult) {
                throw new Exception("ExportExcelEngine.buildLocalTempExcelFile MkDir Failed");
            }
        }
        /* 临时文件名称 **/
        String tempLocalFilePath = tempPath + fileName + fileExt;
        cn.hutool.core.io.FileUtil.mkParentDirs(tempLocalFilePath);
        return tempLocalFilePath;
    }

    /**
     * 获取文件指定文件的指定单位的大小
     *
     * @param fileSize 文件字节大小
     * @param sizeType 文件大小单位
     * @return double值的大小
     */
    private static double getFileSize(long fileSize, int sizeType) {
        // The value round-trips through a "#.00" string to cut it to two decimals. For example,
        // 1536 bytes in KB gives 1.5, formatted as "1.50" and parsed back as 1.5.
        DecimalFormat df = new DecimalFormat("#.00");
        double fileSizeLong = 0;
        // The divisors are 1024, 1024² and 1024³. A sizeType outside 1 to 4 falls to default and
        // returns 0.
        switch (sizeType) {
            case SIZE_TYPE_B:
                fileSizeLong = Double.valueOf(df.format((double) fileSize));
                break;
            case SIZE_TYPE_KB:
                fileSizeLong = Double.valueOf(df.format((double) fileSize / 1024));
                break;
            case SIZE_TYPE_MB:
                fileSizeLong = Double.valueOf(df.format((double) fileSize / 1048576));
                break;
            case SIZE_TYPE_GB:
                fileSizeLong = Double.valueOf(df.format((double) fileSize / 1073741824));
                break;
            default:
                break;
        }
        return fileSizeLong;
    }

    /**
     * 调用此方法自动计算指定文件指定单位的大小
     *
     * @param fileFullPath 文件全路径
     * @param sizeType     文件大小单位
     * @return 文件大小，出错时返回 0
     */
    public static double getFileSize(String fileFullPath, int sizeType) {
        try {
            // Any exception is logged and turned into 0, so a 0 result can mean either an empty
            // file or a failed lookup.
            final long size = cn.hutool.core.io.FileUtil.size(new File(fileFullPath));
            return getFileSize(size, sizeType);
        } catch (Exception e) {
            log.error("FileUtil.getFileSize.ERROR", e);
            return 0;
        }
    }

    /**
     * 调用此方法自动计算指定文件大小单位为Mb
     *
     * @param fileFullPath 文件全路径
     * @return 以 MB 为单位的文件大小
     */
    public static double getFileSizeWithMb(String fileFullPath) {
        // For example, 3145728 bytes divided by 1048576 gives 3.0.
        return getFileSize(fileFullPath, SIZE_TYPE_MB);
    }


    /**
     * 文件大小与进度百分比计算示例
     *
     * @param args
     */
    public static void main(String[] args) {
        String filePath = "D:\\download\\Apifox-windows-latest.zip";
        long sizeBytes = cn.hutool.core.io.FileUtil.size(new File(filePath));
        double sizeMb = FileUtil.getFileSizeWithMb(filePath);

        System.out.println(sizeBytes + "," + sizeMb);
        long already = 150000;
        long total = 315300;
        // This is plain double division, roughly 0.47574, with no rounding.
        double rate = (double) already / total;
        System.out.println(rate);
        // new BigDecimal(double) keeps the double's full binary expansion, and setScale on the
        // next line does the rounding.
        BigDecimal bigDecimal = new BigDecimal(Double.valueOf(already) / Double.valueOf(total));
        // 150000 / 315300 is about 0.4757, which rounds half up to 0.48 before the scale by 100.
        double percent = bigDecimal.setScale(2, RoundingMode.HALF_UP).doubleValue() * 100;
        System.out.println(percent);
    }
}
