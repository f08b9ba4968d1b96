/*
 * Export engine that writes import error reports from data passed in a JSON parameter object
 * rather than a query. ROW_COUNT gives the total, and ERROR_MSG_CONTENT holds an array of
 * ImportErrorMsgDto. Each DTO becomes a map keyed by its JSON property names. The head list fixes
 * five columns.
 */
package com.valsalin.framework.excel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.framework.excel.model.ExcelHeadData;
import com.valsalin.framework.excel.model.ImportErrorMsgDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ImportErrorMsgExport extends AbstractExcelExportEngine {

    private static final Logger log = LoggerFactory.getLogger(ImportErrorMsgExport.class);

    /**
     * 数据行数
     */
    public static final String ROW_COUNT = "ROW_COUNT";

    /**
     * 导入问题描述
     */
    public static final String ERROR_MSG_CONTENT = "ERROR_MSG_CONTENT";

    /**
     * 返回要导出的数据总量
     */
    @Override
    public int getTotalRowCount(JSONObject paramObj) {
        // 查询数据行数
        return paramObj.getInteger(ROW_COUNT);
    }


    /**
     * 获取要导出的表内容数据
     */
    @Override
    public List<Map<String, Object>> getContentDatas(JSONObject paramObj) {
        // Converting the JSON array gives typed DTOs; each is then serialized and re-parsed so its
        // fields become string keys.
        List<ImportErrorMsgDto> msgDtoList = paramObj.getJSONArray(ERROR_MSG_CONTENT).toJavaList(ImportErrorMsgDto.class);
        List<Map<String, Object>> contentDataList = new ArrayList<>();

        msgDtoList.forEach(msg -> {
            // 组装输出结构
            Map<String, Object> contentData = parseJSON2Map(JSON.parseObject(JSON.toJSONString(msg)));
            contentDataList.add(contentData);
        });
        return contentDataList;
    }


    /**
     * Copies only top-level entries; nested JSON objects or arrays stay as values, unflattened.
     */
    public static Map<String, Object> parseJSON2Map(JSONObject jsonObject) {
        Map<String, Object> map = new HashMap<>();
        //最外层解析
        for (Object k : jsonObject.keySet()) {
            Object v = jsonObject.get(k);
            map.put(k.toString(), v);
        }
        return map;
    }

    /**
     * 获取要导出的表头数据
     */
    @Override
    public List<ExcelHeadData> getExcelHeadData(JSONObject jsonObject) {
        // The parameter is ignored. The order of add calls, not the variable numbering, sets
        // column order: sheet number, row number, error description, remark, row content.
        List<ExcelHeadData> excelHeadDataList = new ArrayList<>();
        //  表头
        ExcelHeadData excelHeadData1 = new ExcelHeadData();
        excelHeadData1.setName("sheet编号");
        excelHeadData1.setColname("sheetNo");
        excelHeadDataList.add(excelHeadData1);

        ExcelHeadData excelHeadData2 = new ExcelHeadData();
        excelHeadData2.setName("行号");
        excelHeadData2.setColname("rowNo");
        excelHeadDataList.add(excelHeadData2);

        ExcelHeadData excelHeadData4 = new ExcelHeadData();
        excelHeadData4.setName("异常描述");
        excelHeadData4.setColname("errorMsg");
        excelHeadDataList.add(excelHeadData4);

        ExcelHeadData excelHeadData3 = new ExcelHeadData();
        excelHeadData3.setName("备注");
        excelHeadData3.setColname("remark");
        excelHeadDataList.add(excelHeadData3);

        ExcelHeadData excelHeadData5 = new ExcelHeadData();
        excelHeadData5.setName("行内容");
        excelHeadData5.setColname("value");
        excelHeadDataList.add(excelHeadData5);

        return excelHeadDataList;
    }

    public static void main(String[] args) {
        ExcelHeadData.class.getDeclaredFields();

    }

}
