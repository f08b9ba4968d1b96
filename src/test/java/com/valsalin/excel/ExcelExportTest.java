/*
 * Integration tests for the Excel export path. Each test drives the host engines from
 * ExcelHostBeans through the Spring context, then reopens the produced workbook from storage or
 * the local file and checks sheets, cells, merges and frozen panes. Other tests cover task state
 * in Redis (expiry, abort and removal), cancelling a running export by task id, and the limits of
 * the excel thread pool. withSheetSize shrinks the per-sheet row limit so sheet splitting shows up
 * with a few rows. The engine bean is shared, so tests that read pages() clear it first.
 */
package com.valsalin.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.BaseTest;
import com.valsalin.framework.excel.ExcelExportConfig;
import com.valsalin.framework.excel.ExcelFileType;
import com.valsalin.framework.excel.ExcelThreadPoolTaskExecutor;
import com.valsalin.framework.excel.ExportExcelResult;
import com.valsalin.framework.excel.ImportErrorMsgExport;
import com.valsalin.framework.excel.model.TaskInfo;
import com.valsalin.framework.excel.progress.ProgressHandler;
import com.valsalin.framework.excel.util.ExcelRedisHelper;
import com.valsalin.framework.file.StorageFileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.data.redis.core.RedisTemplate;

class ExcelExportTest extends BaseTest {

    @Autowired
    ExcelHostBeans.ExportEngine engine;
    @Autowired
    ExcelHostBeans.TemplateEngine templateEngine;
    @Autowired
    ImportErrorMsgExport importErrorMsgExport;
    @Autowired
    StorageFileHelper storageFileHelper;
    @Autowired
    ExcelThreadPoolTaskExecutor dynamicAsyncExcelPoolTaskExecutor;
    @Autowired
    RedisTemplate<String, String> strRedisTemplate;

    static Workbook download(StorageFileHelper sfh, String path) throws Exception {
        // The storage helper is chosen from the path itself, and the stream is closed once POI has
        // read the workbook.
        try (InputStream in = sfh.parseStorageFileOperate(path).downloadFile(path)) {
            return WorkbookFactory.create(in);
        }
    }

    static Workbook local(ExportExcelResult r) throws Exception {
        // Opens the local file read-only with no password, so checking a result never changes it.
        return WorkbookFactory.create(new File(r.getLocalFilePath()), null, true);
    }

    static String text(Row row, int col) {
        Cell c = row.getCell(col);
        // Numeric cells come back as double text, so id 2 reads "2.0"; a missing cell gives null.
        return c == null ? null : c.getCellType() == CellType.NUMERIC ? String.valueOf(c.getNumericCellValue()) : c.getStringCellValue();
    }

    /**
     * Builds the paged-export parameters: the task id for Redis state, the row total the engine
     * serves, and the page size under jsonData.exportPerPageCount.
     */
    static JSONObject easyParam(long taskId, int total, int perPage) {
        JSONObject p = new JSONObject();
        p.put("taskId", taskId);
        p.put("total", total);
        p.put("jsonData", new JSONObject().fluentPut("exportPerPageCount", perPage));
        return p;
    }

    /** Scales PER_SHEET_ROW_COUNT (a static final Integer) down for a run, as a host cannot. */
    static <T> T withSheetSize(int rows, Supplier<T> run) throws Exception {
        // The private theUnsafe field is read by reflection because a static final field cannot be
        // reassigned through normal reflection.
        Field uf = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        uf.setAccessible(true);
        sun.misc.Unsafe u = (sun.misc.Unsafe) uf.get(null);
        Field f = ExcelExportConfig.class.getField("PER_SHEET_ROW_COUNT");
        // reading it first runs the class initializer, which would otherwise overwrite the new value
        Object old = ExcelExportConfig.PER_SHEET_ROW_COUNT;
        // Writing goes straight to the field's memory slot in the class's static storage.
        Object base = u.staticFieldBase(f);
        long off = u.staticFieldOffset(f);
        u.putObject(base, off, Integer.valueOf(rows));
        try {
            return run.get();
        } finally {
            // Restored in finally so a failing run does not leave the small sheet size for later
            // tests.
            u.putObject(base, off, old);
        }
    }

    @Test
    void job010a_poiExportThroughPoolUploadsTypedWorkbook() throws Exception {
        // The loginUserInfo entry is what the worker thread must see as its login user, checked
        // through seenUser below.
        JSONObject param = new JSONObject().fluentPut("total", 3).fluentPut("loginUserInfo", new JSONObject().fluentPut("userName", "alice"));
        List<com.valsalin.framework.excel.model.ExcelHeadData> heads = new ArrayList<>(engine.getExcelHeadData(param));
        // A fifth column reads id as DATE, so its cells are expected to stay blank.
        heads.add(ExcelHostBeans.head("其他", "id", "DATE", false));
        ExcelExportConfig cfg = new ExcelExportConfig(ExcelFileType.EXCEL2007, "alice", "明细", "poi-plain");
        ExportExcelResult r = engine.asyncStartExport(param, cfg, heads, storageFileHelper).get(60, TimeUnit.SECONDS);
        assertTrue(r.isSuccess(), r.getMessage());
        assertEquals(3, r.getTotalRowCount());
        assertEquals("alice", engine.seenUser());
        // The result path must carry the storage scheme prefix and the file name given in the
        // config.
        assertTrue(r.getExportFilePath().startsWith("ali-oss://") && r.getExportFilePath().contains("poi-plain"), r.getExportFilePath());
        try (Workbook wb = download(storageFileHelper, r.getExportFilePath())) {
            Sheet s = wb.getSheet("明细");
            assertEquals("编号", text(s.getRow(0), 0));
            // Last row index 3 means a header at row 0 plus the three data rows.
            assertEquals(3, s.getLastRowNum());
            Row r2 = s.getRow(2);
            assertEquals(CellType.NUMERIC, r2.getCell(0).getCellType());
            // Row 2 is n = 2: id 2.0, name n-2 and amount 2 × 1.5 = 3.0, all written with their
            // types.
            assertEquals(2.0, r2.getCell(0).getNumericCellValue());
            assertEquals("n-2", text(r2, 1));
            assertEquals(3.0, r2.getCell(2).getNumericCellValue());
            assertEquals(CellType.BLANK, r2.getCell(4).getCellType());
        }
        // an .xls without storage points at the local file
        ExportExcelResult xls = engine.startExport(param, new ExcelExportConfig(ExcelFileType.EXCEL2003, "alice", "s", "poi-xls"), null, null);
        assertTrue(xls.getExportFilePath().endsWith("poi-xls.xls"));
        try (Workbook wb = local(xls)) {
            assertEquals("n-3", text(wb.getSheetAt(0).getRow(3), 1));
        }
    }

    @Test
    void job010a_streamingExportOverSheetsWithSummaryMergeAndProgress() throws Exception {
        // nanoTime gives each run its own task id, so Redis entries from other runs do not clash.
        long taskId = System.nanoTime();
        // 25 rows in pages of 5 with a summary row and the header frozen.
        JSONObject param = easyParam(taskId, 25, 5).fluentPut("isExportSummary", true).fluentPut("freezeRowSize", 1);
        List<Long> progress = new CopyOnWriteArrayList<>();
        // Records only row-count updates; messages without a count are skipped.
        ProgressHandler handler = (id, msg, rows) -> {
            if (rows != null) {
                progress.add(rows);
            }
        };
        ExcelExportConfig cfg = new ExcelExportConfig(ExcelFileType.EXCEL2007, "bob", "data", "easy-multi");
        engine.pages().clear();
        // With 10 rows per sheet the 25 rows split 10, 10 and 5 over three sheets.
        ExportExcelResult r = withSheetSize(10, () -> {
            try {
                return engine.asyncStartEasyExport(param, cfg, null, storageFileHelper, handler).get(60, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(r.isSuccess(), r.getMessage());
        assertEquals(25, r.getTotalRowCount());
        // Five pages of 5 rows cover all 25, requested in order.
        assertEquals(List.of(1, 2, 3, 4, 5), engine.pages());
        // The last progress report must equal the full row count.
        assertEquals(25L, progress.get(progress.size() - 1), progress.toString());
        try (Workbook wb = local(r)) {
            assertEquals(3, wb.getNumberOfSheets());
            List<Double> ids = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                Sheet s = wb.getSheetAt(i);
                // Sheets are named from the base name plus their index: data0, data1, data2.
                assertEquals("data" + i, s.getSheetName());
                assertEquals(1, s.getPaneInformation().getHorizontalSplitTopRow());
                for (int n = 1; n <= s.getLastRowNum(); n++) {
                    if ("合计".equals(text(s.getRow(n), 1))) {
                        // A full sheet holds header plus 10 rows, so its summary sits at row 11;
                        // the last sheet has 5 rows, so its summary is at row 6.
                        assertEquals(i < 2 ? 11 : 6, n);
                        // 999 is what getColumnSummary returns when jsonData has no pageIndex, so
                        // the summary is taken from the unpaged parameters.
                        assertEquals("999.0", text(s.getRow(n), 2));
                    } else {
                        // Every non-summary row adds its id, so the order check below also catches
                        // gaps or repeats between sheets.
                        ids.add(Double.valueOf(text(s.getRow(n), 0)));
                    }
                }
            }
            assertEquals("合计", text(wb.getSheetAt(2).getRow(6), 1));
            List<Double> expected = new ArrayList<>();
            for (int n = 1; n <= 25; n++) {
                expected.add((double) n);
            }
            assertEquals(expected, ids);
            Sheet first = wb.getSheetAt(0);
            // Amount stays numeric while ids are compared through their text.
            assertEquals(CellType.NUMERIC, first.getRow(1).getCell(2).getCellType());
            // grp g0 for n 1..2, g1 for n 3..5 (rows 3..5), ... one region per run of equal values
            assertTrue(first.getMergedRegions().stream().anyMatch(a -> a.formatAsString().equals("D4:D6")), first.getMergedRegions().toString());
            assertTrue(first.getMergedRegions().stream().anyMatch(a -> a.formatAsString().equals("D2:D3")), first.getMergedRegions().toString());
        }
        // the task entry is removed at the end
        assertNull(ExcelRedisHelper.selectTaskInfo(taskId));
    }

    @Test
    void streamingExportOfExactSheetMultipleFillsLastSheet() throws Exception {
        // Exactly 20 rows with 10 per sheet must fill two sheets and start no empty third one.
        ExportExcelResult r = withSheetSize(10, () -> engine.startExportEasy(easyParam(System.nanoTime(), 20, 5),
                new ExcelExportConfig(ExcelFileType.EXCEL2007, "bob", "d", "easy-exact"), null, null, (a, b, c) -> { }));
        assertTrue(r.isSuccess(), r.getMessage());
        try (Workbook wb = local(r)) {
            assertEquals(2, wb.getNumberOfSheets());
            // Row 10 on the second sheet is its tenth data row under the header.
            assertEquals(10, wb.getSheetAt(1).getLastRowNum());
            // The id reads as "20" and not "20.0", so this export writes ids as text.
            assertEquals("20", text(wb.getSheetAt(1).getRow(10), 0));
        }
        // a page size that doesn't divide the sheet size: the last sheet still fetches the trailing pages
        ExportExcelResult uneven = withSheetSize(10, () -> engine.startExportEasy(easyParam(System.nanoTime(), 25, 3),
                new ExcelExportConfig(ExcelFileType.EXCEL2007, "bob", "d", "easy-uneven"), null, null, (a, b, c) -> { }));
        try (Workbook wb = local(uneven)) {
            Sheet last = wb.getSheetAt(wb.getNumberOfSheets() - 1);
            // Pages of 3 cut across sheet borders, so the last row must still be 25.
            assertEquals("25", text(last.getRow(last.getLastRowNum()), 0));
        }
    }

    @Test
    void job010a_templateExport() throws Exception {
        // The template is built in a temp file: a title placeholder, a header row, and a loop row
        // whose expression runs over two cells.
        File tpl = Files.createTempFile("tpl", ".xlsx").toFile();
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(tpl)) {
            Sheet s = wb.createSheet("T");
            s.createRow(0).createCell(0).setCellValue("{{title}}");
            Row h = s.createRow(1);
            h.createCell(0).setCellValue("名称");
            h.createCell(1).setCellValue("数量");
            Row loop = s.createRow(2);
            // The loop opens in column A and closes in column B, one loop line per list item.
            loop.createCell(0).setCellValue("{{$fe: list t.name");
            loop.createCell(1).setCellValue("t.qty}}");
            wb.write(out);
        }
        JSONObject data = JSON.parseObject("{\"title\":\"月报\",\"list\":[{\"name\":\"甲\",\"qty\":1},{\"name\":\"乙\",\"qty\":2}]}");
        JSONObject param = new JSONObject().fluentPut("data", data).fluentPut("template", tpl.getAbsolutePath());
        ExportExcelResult r = templateEngine.asyncStartTemplateExport(new ExcelExportConfig(ExcelFileType.EXCEL2007, "carol", "T", "tpl-out"),
                storageFileHelper, param).get(60, TimeUnit.SECONDS);
        assertTrue(r.isSuccess(), r.getMessage());
        // Three rows are expected for this title and two-item data.
        assertEquals(3, r.getTotalRowCount());
        try (Workbook wb = download(storageFileHelper, r.getExportFilePath())) {
            Sheet s = wb.getSheetAt(0);
            assertEquals("月报", text(s.getRow(0), 0));
            assertEquals("甲", text(s.getRow(2), 0));
            assertEquals("乙", text(s.getRow(3), 0));
            // Row 3 is the second item; its qty reads as "2" or "2.0" depending on the cell type,
            // so only the leading digit is checked.
            assertTrue(text(s.getRow(3), 1).startsWith("2"));
        }
    }

    @Test
    void job010a_importErrorExport() throws Exception {
        // Two error entries, the second on another sheet and with a remark, which fills the fourth
        // column.
        JSONObject param = new JSONObject().fluentPut(ImportErrorMsgExport.ROW_COUNT, 2).fluentPut(ImportErrorMsgExport.ERROR_MSG_CONTENT,
                JSON.parseArray("[{\"sheetNo\":0,\"rowNo\":3,\"errorMsg\":\"【数量】: 单元格类型错误\",\"value\":\"{}\"},{\"sheetNo\":1,\"rowNo\":7,\"errorMsg\":\"重复\",\"remark\":\"r\"}]"));
        ExportExcelResult r = importErrorMsgExport.startExport(param, new ExcelExportConfig(ExcelFileType.EXCEL2007, "dave", "错误", "import-errors"), null, storageFileHelper);
        assertTrue(r.isSuccess(), r.getMessage());
        try (Workbook wb = download(storageFileHelper, r.getExportFilePath())) {
            Sheet s = wb.getSheet("错误");
            assertEquals(List.of("sheet编号", "行号", "异常描述", "备注", "行内容"),
                    List.of(text(s.getRow(0), 0), text(s.getRow(0), 1), text(s.getRow(0), 2), text(s.getRow(0), 3), text(s.getRow(0), 4)));
            // Sheet and row numbers come back as text; the error message is copied unchanged.
            assertEquals(List.of("0", "3", "【数量】: 单元格类型错误"), List.of(text(s.getRow(1), 0), text(s.getRow(1), 1), text(s.getRow(1), 2)));
            assertEquals("r", text(s.getRow(2), 3));
        }
    }

    @Test
    void job010d_taskStateAbortAndCancel() throws Exception {
        // A fresh task id so this run's Redis keys are its own.
        long taskId = System.nanoTime();
        TaskInfo running = new TaskInfo();
        running.setStatus(TaskInfo.RUNNING);
        ExcelRedisHelper.saveTask(taskId, running);
        assertEquals(TaskInfo.RUNNING, ExcelRedisHelper.selectTaskInfo(taskId).getStatus());
        // The key is read directly to check the expiry the helper sets when saving.
        long ttl = strRedisTemplate.getExpire("valsalin:sys:excel:task:" + taskId);
        // 86400 seconds is one day; the lower bound allows for time passing between save and read.
        assertTrue(ttl > 86000 && ttl <= 86400, "ttl " + ttl);

        // abort: the host marks the task ABORT after the first batch
        AtomicReference<Date> abortTime = new AtomicReference<>();
        ProgressHandler handler = (id, msg, rows) -> {
            // Once 5 rows have been reported, the handler overwrites the task with status abort.
            if (rows != null && rows >= 5) {
                TaskInfo abort = new TaskInfo();
                abort.setStatus("abort");
                ExcelRedisHelper.saveTask(id, abort);
            }
            // Only calls without a row count read the task back, and an abort time found there is
            // kept for the check below.
            TaskInfo info = rows == null ? ExcelRedisHelper.selectTaskInfo(id) : null;
            if (info != null && info.getAbortTime() != null) {
                abortTime.set(info.getAbortTime());
            }
        };
        engine.pages().clear();
        ExportExcelResult r = engine.asyncStartEasyExport(easyParam(taskId, 50, 5), new ExcelExportConfig(ExcelFileType.EXCEL2007, "u", "s", "aborted"),
                null, storageFileHelper, handler).get(60, TimeUnit.SECONDS);
        assertFalse(r.isSuccess());
        // The result reports ABORT, and the engine asked for page 1 only, so nothing was fetched
        // after the first batch.
        assertEquals("ABORT", r.getTaskStatus());
        assertEquals(List.of(1), engine.pages());
        assertNotNull(abortTime.get());
        // Even an aborted task has its Redis entry removed.
        assertNull(ExcelRedisHelper.selectTaskInfo(taskId));

        // cancel: the host registers the Future of an @Async call and cancels it by task id
        long cancelId = taskId + 1;
        CountDownLatch started = new CountDownLatch(1);
        List<String> threads = new CopyOnWriteArrayList<>();
        // sleepMs keeps getContentDatas asleep for 20 s, so the task is still running when it is
        // cancelled.
        Future<ExportExcelResult> f = engine.asyncStartEasyExport(easyParam(cancelId, 10, 5).fluentPut("sleepMs", 20000), new ExcelExportConfig(ExcelFileType.EXCEL2007, "u", "s", "cancelled"),
                null, null, (id, msg, rows) -> {
                    threads.add(Thread.currentThread().getName());
                    started.countDown();
                });
        // Cancelling waits until the handler has run on the worker, so the task has started.
        assertTrue(started.await(30, TimeUnit.SECONDS));
        // The cast needs the returned Future to also be a Runnable, or it throws
        // ClassCastException.
        dynamicAsyncExcelPoolTaskExecutor.addRunnable(cancelId, (Runnable) f);
        // An id with nothing registered must leave the running task alone.
        dynamicAsyncExcelPoolTaskExecutor.cancelRemainingTask(-1L);
        assertFalse(f.isDone());
        dynamicAsyncExcelPoolTaskExecutor.cancelRemainingTask(cancelId);
        assertTrue(f.isCancelled());
        // Cancelling must not set the interrupt flag on the calling thread.
        assertFalse(Thread.currentThread().isInterrupted());
        // The handler ran on a pool thread whose name starts with excel-.
        assertTrue(threads.get(0).startsWith("excel-"), threads.toString());
    }

    @Test
    void poolRejectsTheTaskBeyondThreadsAndQueue() throws Exception {
        // Waits up to 10 s (100 × 100 ms) for tasks from earlier tests to finish, so the counts
        // below start from an idle pool.
        for (int i = 0; i < 100 && dynamicAsyncExcelPoolTaskExecutor.getActiveCount() > 0; i++) {
            Thread.sleep(100);
        }
        CountDownLatch release = new CountDownLatch(1);
        Runnable block = () -> {
            try {
                release.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        };
        try {
            // 20 threads busy first (idle workers would otherwise race for the queue), then 20 queued
            for (int i = 0; i < 40; i++) {
                dynamicAsyncExcelPoolTaskExecutor.execute(block);
                // After the 20th task, waits up to 5 s (100 × 50 ms) until all 20 threads are
                // busy. The next 20 tasks then go to the queue and are not taken by idle workers.
                for (int w = 0; i == 19 && w < 100 && dynamicAsyncExcelPoolTaskExecutor.getActiveCount() < 20; w++) {
                    Thread.sleep(50);
                }
            }
            // 20 busy threads plus 20 queued tasks mean the 41st execute must be rejected.
            assertEquals(20, dynamicAsyncExcelPoolTaskExecutor.getQueueSize());
            assertThrows(TaskRejectedException.class, () -> dynamicAsyncExcelPoolTaskExecutor.execute(block));
        } finally {
            // Releasing the latch lets the 40 blocked tasks end even when an assertion fails.
            release.countDown();
        }
    }
}
