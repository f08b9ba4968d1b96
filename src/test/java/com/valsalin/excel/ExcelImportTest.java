/*
 * Drives the Excel import engine end to end against a generated two-sheet order workbook and
 * checks three things: the result the engine reports, the entities it hands to the host, and the
 * error file it stores. The master and slave configs are kept as JSON strings and parsed fresh for
 * each test. The workbook builder fills rows whose outcomes are fixed in advance: one good order,
 * one the host rejects and one duplicate key. The engine's saved() list carries over between
 * tests, so tests that count saved entities clear it first. Later tests cover CSV input and the
 * template-config checker, which checks the JSON alone when no stream is given.
 */
package com.valsalin.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.BaseTest;
import com.valsalin.framework.excel.ExportExcelResult;
import com.valsalin.framework.excel.model.ExcelVerifyResultDTO;
import com.valsalin.framework.excel.model.FileType;
import com.valsalin.framework.excel.model.ImportEntity;
import com.valsalin.framework.excel.model.ImportTableConfig;
import com.valsalin.framework.excel.util.ImportExcelConfigUtil;
import com.valsalin.framework.file.StorageFileHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

class ExcelImportTest extends BaseTest {

    /**
     * Master config: code is the column slave rows are joined on and may not be blank. name may
     * not be blank and has a maximum length of 10. qty must parse as an integer. status maps the
     * cell labels 启用 and 停用 to 1 and 0. pic takes an embedded picture rather than cell text.
     */
    static final String MASTER = "{\"tableName\":\"t_order\",\"sheetNo\":0,\"sheetName\":\"订单\",\"userInfo\":{\"userName\":\"erin\"},\"columns\":["
            + "{\"property\":\"code\",\"name\":\"编号\",\"isForeign\":true,\"isNotNull\":true},"
            + "{\"property\":\"name\",\"name\":\"名称\",\"isNotNull\":true,\"maxLength\":10},"
            + "{\"property\":\"qty\",\"name\":\"数量\",\"dataType\":\"INTEGER\"},"
            + "{\"property\":\"status\",\"name\":\"状态\",\"enumList\":[{\"key\":\"启用\",\"value\":\"1\"},{\"key\":\"停用\",\"value\":\"0\"}]},"
            + "{\"property\":\"pic\",\"name\":\"图片\",\"dataType\":\"IMAGE\"}]}";
    /**
     * Slave config for sheet 1: orderCode is the column matched against the master key, and the
     * foreignKey value order_code is what each saved child entity reports back.
     */
    static final String SLAVES = "[{\"tableName\":\"t_order_item\",\"sheetNo\":1,\"foreignKey\":\"order_code\",\"columns\":["
            + "{\"property\":\"orderCode\",\"name\":\"订单编号\",\"foreign\":true},"
            + "{\"property\":\"item\",\"name\":\"物品\"},{\"property\":\"cnt\",\"name\":\"件数\",\"dataType\":\"INTEGER\"}]}]";

    @Autowired
    ExcelHostBeans.ImportEngine engine;
    @Autowired
    StorageFileHelper storageFileHelper;
    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * Writes one row. Numbers become numeric cells (3 is stored as 3.0), strings become text
     * cells, and a null leaves the cell absent, so trailing columns can simply be omitted. Any
     * other type fails the String cast.
     */
    static void row(Sheet s, int r, Object... values) {
        Row row = s.createRow(r);
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof Number n) {
                row.createCell(i).setCellValue(n.doubleValue());
            } else if (values[i] != null) {
                row.createCell(i).setCellValue((String) values[i]);
            }
        }
    }

    /** Orders A1, A2 (rejected by the host), A1 again (duplicate); A1 carries a picture. */
    static byte[] orderWorkbook(String badQty) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet m = wb.createSheet("订单");
            row(m, 0, "编号", "名称", "数量", "状态", "图片");
            row(m, 1, "A1", "甲", 3, "启用");
            // The A2 row is named reject so the host refuses it. Its quantity is 1 unless a string
            // such as x is passed, which makes the sheet fail integer validation instead.
            row(m, 2, "A2", "reject", badQty == null ? (Object) 1 : badQty, "停用");
            // A second A1 row, which the engine must flag as a duplicate key.
            row(m, 3, "A1", "丙", 2, "启用");
            // A few bytes registered as a PNG picture; only its presence matters, because the test
            // checks the stored path, not the image.
            int pic = wb.addPicture(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 0}, Workbook.PICTURE_TYPE_PNG);
            Drawing<?> d = m.createDrawingPatriarch();
            ClientAnchor a = wb.getCreationHelper().createClientAnchor();
            // The anchor spans rows 1 to 2 and columns 4 to 5, which is the single cell under the
            // 图片 header in the first A1 row, so the picture lands in that row's pic column.
            a.setRow1(1);
            a.setCol1(4);
            a.setRow2(2);
            a.setCol2(5);
            d.createPicture(a, pic);
            Sheet s = wb.createSheet("明细");
            row(s, 0, "订单编号", "物品", "件数");
            // Two items for A1, one for A2, and a final row with only the order code, which the
            // first test expects to yield no child item.
            row(s, 1, "A1", "螺丝", 10);
            row(s, 2, "A1", "螺母", 5);
            row(s, 3, "A2", "垫片", 1);
            row(s, 4, "A1");
            wb.write(out);
            return out.toByteArray();
        }
    }

    static ImportTableConfig master() {
        return JSON.parseObject(MASTER, ImportTableConfig.class);
    }

    static List<ImportTableConfig> slaves() {
        return JSON.parseArray(SLAVES, ImportTableConfig.class);
    }

    /**
     * Fetches a stored export file by path and opens it as a workbook through the helper shared
     * with the export tests; callers must close it.
     */
    Workbook download(String path) throws Exception {
        return ExcelExportTest.download(storageFileHelper, path);
    }

    @Test
    void job010b_excelImportWithSlavesImageDuplicateAndRejectedRow() throws Exception {
        ImportTableConfig master = master();
        // saved() accumulates across tests, so it is emptied before counting.
        engine.saved().clear();
        // The async variant returns a future; waiting at most 60 seconds keeps a stuck import from
        // hanging the suite. The code column is passed as the key that links slave rows to master
        // rows.
        ExportExcelResult r = engine.asyncStartImport(new ByteArrayInputStream(orderWorkbook(null)), master, slaves(),
                master.getColumns().get(0)).get(60, TimeUnit.SECONDS);
        // Partial success: the message reads imported 1, failed 2 (the rejected A2 and the
        // duplicate A1), and the total row count counts only the one saved row.
        assertTrue(r.isSuccess() && r.isPartialSuccess(), r.getMessage());
        assertEquals(1, r.getTotalRowCount());
        assertTrue(r.getMessage().startsWith("导入成功1条，导入失败2条"), r.getMessage());
        assertEquals(1, engine.saved().size());
        ImportEntity e = engine.saved().get(0);
        // The row number is 1-based over the sheet, so the first data row, at sheet index 1, is
        // row 2.
        assertEquals(2, e.getRowNo());
        JSONObject m = e.getMasterTable();
        // Values come back as strings: the numeric 3.0 becomes "3", and the label 启用 is replaced
        // by its mapped value 1.
        assertEquals(List.of("A1", "甲", "3", "1"), List.of(m.getString("code"), m.getString("name"), m.getString("qty"), m.getString("status")));
        // The picture was uploaded, and the column holds a storage path under excel-import-image
        // rather than any cell text.
        assertTrue(m.getString("pic").startsWith("ali-oss://") && m.getString("pic").contains("excel-import-image"), m.toJSONString());
        ImportEntity.ImportChildEntity child = e.getSlaveTable().get(0);
        assertEquals("order_code", child.getForeignKey());
        // Only A1's items survive: A2's item follows its rejected master, and the code-only row
        // adds nothing.
        assertEquals(List.of("螺丝", "螺母"), child.getData().stream().map(j -> j.getString("item")).collect(Collectors.toList()));
        try (Workbook wb = download(r.getExportFilePath())) {
            Sheet s = wb.getSheetAt(0);
            Row head = s.getRow(0);
            // The error file appends an 异常信息 (error message) column after the source columns, and
            // errCol is that last index.
            assertEquals("异常信息", head.getCell(head.getLastCellNum() - 1).getStringCellValue());
            int errCol = head.getLastCellNum() - 1;
            // Here the error file lists only failed rows, in sheet order: row 1 is the
            // host-rejected A2 with its rejection message, and row 2 is the duplicate A1.
            assertEquals("reject", s.getRow(1).getCell(1).getStringCellValue());
            assertEquals("名称被拒绝", s.getRow(1).getCell(errCol).getStringCellValue());
            assertTrue(s.getRow(2).getCell(errCol).getStringCellValue().contains("重复"));
        }
    }

    @Test
    void job010b_importFromAFileStreamIsSavedAndLoggedAsFromBytes() throws Exception {
        File f = Files.createTempFile("orders", ".xlsx").toFile();
        Files.write(f.toPath(), orderWorkbook(null));
        // Counting import log rows before and after keeps the check valid even if earlier tests
        // already logged imports.
        String logCount = "SELECT COUNT(*) FROM sys_business_log WHERE biz_type = 'excel_import'";
        long logs = jdbcTemplate.queryForObject(logCount, Long.class);
        engine.saved().clear();
        ExportExcelResult r;
        // A file stream rather than an in-memory byte stream must give the same outcome as the
        // first test.
        try (InputStream in = new FileInputStream(f)) {
            r = engine.startImport(in, master(), slaves(), master().getColumns().get(0));
        }
        assertTrue(r.isSuccess() && r.isPartialSuccess(), r.getMessage());
        assertTrue(r.getMessage().startsWith("导入成功1条，导入失败2条"), r.getMessage());
        assertEquals(List.of("A1"), engine.saved().stream().map(e -> e.getMasterTable().getString("code")).collect(Collectors.toList()));
        // Exactly one business log row is added for the import.
        assertEquals(logs + 1, jdbcTemplate.queryForObject(logCount, Long.class));
    }

    @Test
    void job010b_excelAndCsvImportsWithABadRowReturnErrorFiles() throws Exception {
        // With a non-integer quantity the whole import fails format validation rather than
        // partially succeeding.
        ExportExcelResult r = engine.startImport(new ByteArrayInputStream(orderWorkbook("x")), master(), slaves(), master().getColumns().get(0));
        assertFalse(r.isSuccess());
        assertEquals("导入失败：excel格式验证失败", r.getMessage());
        try (Workbook wb = download(r.getExportFilePath())) {
            // Unlike the partial-success file, the bad row is read at index 2, the same index the
            // A2 row has in the source sheet, so row positions match the source.
            Row bad = wb.getSheetAt(0).getRow(2);
            String msg = bad.getCell(wb.getSheetAt(0).getRow(0).getLastCellNum() - 1).getStringCellValue();
            // The message names the column in 【】 and says the cell is not an integer.
            assertTrue(msg.contains("【数量】: 单元格类型错误: 类型非整型"), msg);
        }

        // A CSV config where blank codes are refused and qty must be an integer; no slave sheets
        // and no key column are passed.
        ImportTableConfig csv = JSON.parseObject("{\"tableName\":\"t_csv\",\"fileType\":\"CSV\",\"columns\":[{\"property\":\"code\",\"name\":\"编号\",\"isNotNull\":true},"
                + "{\"property\":\"qty\",\"name\":\"数量\",\"dataType\":\"INTEGER\"}]}", ImportTableConfig.class);
        // A GB2312 body with four data rows: C1 and C3 are valid, the second row has an empty
        // code, and the fourth quotes a code that contains a comma.
        byte[] body = "编号,数量\nC1,3\n,4\nC3,5\n\"C,4\",6\n".getBytes("GB2312");
        r = engine.startImport(new ByteArrayInputStream(body), csv, null, null);
        assertFalse(r.isSuccess());
        // A CSV upload yields a CSV error file, stored under a path containing import-fail-mgs.
        assertTrue(r.getExportFilePath().contains("import-fail-mgs") && r.getExportFilePath().contains(".csv"), r.getExportFilePath());
        try (InputStream in = storageFileHelper.parseStorageFileOperate(r.getExportFilePath()).downloadFile(r.getExportFilePath());
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, "GB2312"))) {
            // The file is read back in the same GB2312 encoding, and blank lines are dropped
            // before indexing. Every data row is written with a trailing error column that stays
            // empty for rows that passed, so C1 reads C1,3, with nothing after the last comma.
            List<String> lines = reader.lines().filter(l -> !l.isEmpty()).collect(Collectors.toList());
            assertEquals("编号,数量,异常信息", lines.get(0));
            assertEquals("C1,3,", lines.get(1));
            // The empty-code row carries the not-null message for 编号.
            assertTrue(lines.get(2).startsWith(",4,【编号】: 不能为空"), lines.get(2));
            // a quoted field keeps its comma, so the row passes
            assertEquals("\"C,4\",6,", lines.get(4));
        }
    }

    @Test
    void job010c_templateConfigCheckOnRawUpload() throws Exception {
        File f = Files.createTempFile("cfg", ".xlsx").toFile();
        Files.write(f.toPath(), orderWorkbook(null));
        // Wraps the two configs into the checker's masterTable/slaveTable shape and swaps sheetNo
        // for useSheetNo false, so the master sheet is not picked by index.
        String ok = "{\"masterTable\":" + MASTER.replace("\"sheetNo\":0,", "\"useSheetNo\":false,") + ",\"slaveTable\":" + SLAVES + "}";
        // Each check opens its own stream, because the checker reads the upload through.
        try (InputStream raw = new FileInputStream(f)) {
            ExcelVerifyResultDTO res = ImportExcelConfigUtil.checkExcelTemplateConfig(ok, raw);
            assertTrue(res.isSuccess(), res.getMsg());
        }
        // Renaming the name column's title to one the sheet lacks must fail with a message naming
        // the missing title.
        String missingTitle = ok.replace("\"name\":\"名称\"", "\"name\":\"客户\"");
        try (InputStream raw = new FileInputStream(f)) {
            ExcelVerifyResultDTO res = ImportExcelConfigUtil.checkExcelTemplateConfig(missingTitle, raw, FileType.EXCEL);
            assertFalse(res.isSuccess());
            assertTrue(res.getMsg().contains("不存在标题为【客户】的单元列"), res.getMsg());
        }
    }

    @Test
    void configCheckRejectsBrokenConfigs() {
        // With a null stream only the JSON is checked, and a missing master table is reported as
        // such.
        assertEquals("模板配置错误, 主表未配置", ImportExcelConfigUtil.checkExcelTemplateConfig("{\"slaveTable\":[]}", null).getMsg());
        // Turning off the slave's foreign flag leaves the slave with no column linking it to the
        // master key.
        String noSlaveForeign = "{\"masterTable\":" + MASTER + ",\"slaveTable\":" + SLAVES.replace("\"foreign\":true", "\"foreign\":false") + "}";
        assertTrue(ImportExcelConfigUtil.checkExcelTemplateConfig(noSlaveForeign, null).getMsg().contains("关联主表唯一键未配置"));
        // A real-time dictionary detail that names an application and a table but no fields is
        // refused.
        String dict = "{\"masterTable\":" + MASTER + ",\"realTimeDict\":[{\"sheetName\":\"字典\",\"detailList\":[{\"applicationName\":\"app\",\"tableName\":\"t\"}]}]}";
        assertEquals("模板配置错误, 字典子弹明细未配置字段", ImportExcelConfigUtil.checkExcelTemplateConfig(dict, null).getMsg());
        // A master table alone, with no slaves, passes.
        assertTrue(ImportExcelConfigUtil.checkExcelTemplateConfig("{\"masterTable\":" + MASTER + "}", null).isSuccess());
    }
}
