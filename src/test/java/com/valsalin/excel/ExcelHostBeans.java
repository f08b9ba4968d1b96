/*
 * Host beans for the Excel tests, built on a synthetic data set. ExportEngine serves rows made by
 * row, optionally paged and delayed, and records the pages requested and the login user seen on
 * the worker thread. TemplateEngine takes its template path and data straight from the request
 * JSON. ImportEngine keeps accepted entities in memory and returns rejected ones as error entries.
 * A pageIndex key under jsonData decides both the rows returned by getContentDatas and the summary
 * value.
 */
package com.valsalin.excel;

import com.alibaba.fastjson.JSONObject;
import com.valsalin.framework.auth.LoginUserInfoHelper;
import com.valsalin.framework.bizlog.context.LogRecordContext;
import com.valsalin.framework.bizlog.entity.InnerLog;
import com.valsalin.framework.excel.AbstractExcelExportEngine;
import com.valsalin.framework.excel.AbstractExcelImportEngine;
import com.valsalin.framework.excel.AbstractExcelTemplateExportEngine;
import com.valsalin.framework.excel.model.ExcelHeadData;
import com.valsalin.framework.excel.model.ImportEntity;
import com.valsalin.framework.excel.model.ImportErrorMsgDto;
import com.valsalin.framework.excel.model.ImportTableConfig;
import com.valsalin.framework.file.StorageFileHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The parts a host application supplies to 010_excel: small engine subclasses, registered as beans
 * by the component scan, so that tests call them through their proxies.
 */
public class ExcelHostBeans {

    /** Rows n = 1..total: id n, name "n-n", amount n*1.5, grp n/3 (equal neighbours to merge). */
    static Map<String, Object> row(int n) {
        // Example: row(5) gives id 5, name n-5, amount 7.5 and grp g1, the same group as rows 3
        // and 4.
        Map<String, Object> m = new HashMap<>();
        m.put("id", n);
        m.put("name", "n-" + n);
        m.put("amount", new BigDecimal(n).multiply(new BigDecimal("1.5")));
        m.put("grp", "g" + n / 3);
        return m;
    }

    /**
     * The merge flag marks a column whose equal neighbouring values become one merged region.
     */
    static ExcelHeadData head(String name, String col, String type, boolean merge) {
        ExcelHeadData h = new ExcelHeadData();
        h.setName(name);
        h.setColname(col);
        h.setType(type);
        h.setMerge(merge);
        return h;
    }

    @Component
    public static class ExportEngine extends AbstractExcelExportEngine {
        /** pages asked for, and the user seen on the worker thread (read through methods: the bean is a proxy) */
        private final List<Integer> pages = new CopyOnWriteArrayList<>();
        /**
         * volatile because it is written on the export worker thread and read by the test thread.
         */
        private volatile String seenUser;

        public List<Integer> pages() {
            return pages;
        }

        public String seenUser() {
            return seenUser;
        }

        @Override
        public int getTotalRowCount(JSONObject paramObj) {
            return paramObj.getIntValue("total");
        }

        @Override
        public List<Map<String, Object>> getContentDatas(JSONObject paramObj) {
            // Reads the thread-local user on the thread that fetches data, so it shows whether the
            // login user reached the worker.
            seenUser = LoginUserInfoHelper.getLoginUserInfoThreadLocal() == null ? null
                    : LoginUserInfoHelper.getLoginUserInfoThreadLocal().getUserName();
            int total = paramObj.getIntValue("total");
            JSONObject jsonData = paramObj.getJSONObject("jsonData");
            int from = 1;
            int to = total;
            // Without pageIndex the whole range 1..total is returned in one call.
            if (jsonData != null && jsonData.containsKey("pageIndex")) {
                int page = jsonData.getIntValue("pageIndex");
                int size = jsonData.getIntValue("pageSize");
                pages.add(page);
                // Example: page 3 of size 5 with total 12 gives from 11 and to 12; a page past the
                // end gives from > to and no rows.
                from = (page - 1) * size + 1;
                to = Math.min(total, page * size);
            }
            // sleepMs stalls the fetch so a test can cancel it while it runs.
            long sleep = paramObj.getLongValue("sleepMs");
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    // Interruption is rethrown unchecked, since the overridden method declares no
                    // checked exception.
                    throw new IllegalStateException("interrupted", e);
                }
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            for (int n = from; n <= to; n++) {
                rows.add(row(n));
            }
            return rows;
        }

        @Override
        public List<ExcelHeadData> getExcelHeadData(JSONObject paramObj) {
            return List.of(head("编号", "id", "INTEGER", false), head("名称", "name", "STRING", false),
                    head("金额", "amount", "NUMBER", false), head("分组", "grp", "STRING", true));
        }

        @Override
        protected List<Map<String, Object>> getColumnSummary(JSONObject paramObj) {
            Map<String, Object> sum = new HashMap<>();
            sum.put("name", "合计");
            // -1 when called with paged parameters and 999 otherwise, so the exported value shows
            // which parameters the summary was built from.
            sum.put("amount", paramObj.getJSONObject("jsonData").containsKey("pageIndex") ? -1 : 999);
            return List.of(sum);
        }
    }

    @Component
    public static class TemplateEngine extends AbstractExcelTemplateExportEngine {
        @Override
        public Map getContentData(JSONObject paramObj) {
            // The data object is returned as the map the template is filled from.
            return paramObj.getJSONObject("data");
        }

        @Override
        public String getTemplateFileFullPath(JSONObject paramObj) {
            // The template is read from the path given in the parameters.
            return paramObj.getString("template");
        }
    }

    /** Saves into memory, each saved row with an inner business log; a master row named "reject" fails with a save error. */
    @Component
    public static class ImportEngine extends AbstractExcelImportEngine {
        /**
         * Thread-safe list, since saves may run on a pool thread while a test reads the list.
         */
        private final List<ImportEntity> saved = new CopyOnWriteArrayList<>();

        public List<ImportEntity> saved() {
            return saved;
        }

        @Autowired
        private StorageFileHelper storageFileHelper;

        @Override
        protected StorageFileHelper getStorageFileHelper() {
            return storageFileHelper;
        }

        @Override
        protected List<ImportErrorMsgDto> saveEntity(ImportTableConfig master, List<ImportTableConfig> slaves, List<ImportEntity> entities) {
            List<ImportErrorMsgDto> errors = new ArrayList<>();
            for (ImportEntity e : entities) {
                // Rejection depends only on the master table's name field; rejected rows get no
                // inner log.
                if ("reject".equals(e.getMasterTable().getString("name"))) {
                    // The row number is cast to Integer, so ImportEntity must hold it as Integer
                    // or the cast throws.
                    errors.add(new ImportErrorMsgDto(e.getSheetNo(), (Integer) e.getRowNo(), "名称被拒绝"));
                } else {
                    saved.add(e);
                    InnerLog innerLog = new InnerLog();
                    // nanoTime gives each inner log a distinct id within a run.
                    innerLog.setId(System.nanoTime());
                    innerLog.setType("excel_import");
                    innerLog.setTitle("导入");
                    innerLog.setAfterData(e.getMasterTable().toJSONString());
                    LogRecordContext.putInnerLog(innerLog);
                }
            }
            // An empty list means every entity in the batch was saved.
            return errors;
        }
    }
}
