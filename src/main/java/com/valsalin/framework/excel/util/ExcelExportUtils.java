/*
 * Writes import results back into a workbook's configured sheet. appendDataAtContent clears the
 * rows from a start index down, can add a red error header, and rewrites rows from maps keyed by
 * column name, applying enum conversion and blanking image fields. It then moves pictures to the
 * rows they were copied to through changeAndRemoveImage. appendErrorMsg leaves existing rows in
 * place and adds an error column whose cells come from a map keyed by one-based row number. Both
 * use buildCellStyle for text-format cells and formatDefaultDataValue to turn values into strings.
 */
package com.valsalin.framework.excel.util;

import cn.afterturn.easypoi.util.PoiCellUtil;
import cn.hutool.core.date.LocalDateTimeUtil;

import com.google.common.collect.Maps;
import com.valsalin.framework.excel.model.ImportColumnDataType;
import com.valsalin.framework.excel.model.ImportErrorMsgDto;
import com.valsalin.framework.excel.model.ImportTableConfig;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPicture;
import org.apache.poi.hssf.usermodel.HSSFPictureData;
import org.apache.poi.hssf.usermodel.HSSFShape;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFShape;

public class ExcelExportUtils {

    /**
     * Font name and point size given to each style that buildCellStyle creates.
     */
    private static final String DEFAULT_EXCEL_FONT_NAME = "simsun";
    private static final short DEFAULT_EXCEL_FONT_SIZE = 10;

    /**
     * Type tokens compared case-insensitively in buildCellStyle: STRING selects the text format
     * and NUMBER the General format.
     */
    public static final String EXCEL_HEAD_DATA_TYPE_NUMBER = "NUMBER";
    public static final String EXCEL_HEAD_DATA_TYPE_STRING = "STRING";
    /**
     * Header text of the error column; appendDataAtContent also uses it as the row-map key for
     * that column and to switch those cells to the red style.
     */
    public static final String EXCEL_ERROR_MSG_TITLE = "异常信息";

    public static final String EXCEL_ERROR_MSG_FILE_PREFIX = "import-fail-mgs";
    public static final String EXCEL_EXPORT_DIRECTORY_PREFIX = "export";

    /**
     * Key format for picture positions, zero-based row then column, e.g. 4_2; changeAndRemoveImage
     * splits it back on the underscore.
     */
    public static final String IMAGE_POSITION_FORMAT = "%s_%s";


    /**
     * 根据实体类的某个属性去重
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        // The map is captured by the returned predicate, so one predicate instance remembers keys
        // across all elements it tests, and the concurrent map lets a parallel stream share it;
        // the extractor must not return null, as this map rejects null keys.
        Map<Object, Boolean> seen = Maps.newConcurrentMap();
        // putIfAbsent returns null only for a key's first appearance, so keys A, B, A test true,
        // true, false and only the first element per key passes.
        return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }

    /**
     * 追加数据到 sheet 对应的内容中
     *
     * @param wb           原excel文件
     * @param dataList     追加的内容
     * @param beginRow     追加的入口游标(excle中需要出入的第一行位置)
     * @param errorLine    是否追加异常信息列
     * @return 追加数据后的excel文件
     */
    public static Workbook appendDataAtContent(Workbook wb, List<Map<String, Object>> dataList,
                                               List<ImportTableConfig.ImportColumnConfig> columnNameMapping, ImportTableConfig importTableConfig, int beginRow, boolean errorLine) {
        // Two text-format styles are built per call: black for ordinary values and red for the
        // error header and error cells.
        CellStyle strStyle = buildCellStyle(wb, false, false, EXCEL_HEAD_DATA_TYPE_STRING, null);
        CellStyle strRedStyle = buildCellStyle(wb, false, false, EXCEL_HEAD_DATA_TYPE_STRING, IndexedColors.RED);
        // The sheet is picked by the config's sheetNo; the title row and beginRow refer to this
        // sheet.
        Sheet sheet = wb.getSheetAt(importTableConfig.getSheetNo());
        // 删除beginRow之后的所有内容行
        for (int i = beginRow; i <= sheet.getLastRowNum(); i++) {
            // Rows from beginRow to the last row are removed so the rewritten rows start on empty
            // space; indexes with no row are skipped.
            Row removingRow = sheet.getRow(i);
            if (null != removingRow) {
                sheet.removeRow(removingRow);
            }
        }

        Row titleRow = sheet.getRow(importTableConfig.getTitleRow());
        // getLastCellNum is one past the last header cell, so the error header goes into the first
        // free column, e.g. headers in columns 0 to 4 give 5.
        int lastCellNum = titleRow.getLastCellNum();
        // 增加一个头部
        if (errorLine) {
            Cell cell = titleRow.createCell(lastCellNum);
            final String columnValue = formatDefaultDataValue(EXCEL_ERROR_MSG_TITLE);
            cell.setCellType(CellType.STRING);
            cell.setCellStyle(strRedStyle);
            cell.setCellValue(columnValue);
            // This adds to the caller's columnNameMapping, so that list must be mutable; the error
            // column is then filled from each row's value under EXCEL_ERROR_MSG_TITLE like any
            // other column.
            columnNameMapping.add(new ImportTableConfig.ImportColumnConfig(EXCEL_ERROR_MSG_TITLE, EXCEL_ERROR_MSG_TITLE));
        }
        // Maps each configured name to itself; a header cell is written only when its text is a
        // key here, and the value is the key read from the row map.
        Map<String, String> headerMappingMap = Maps.newHashMap();
        for (ImportTableConfig.ImportColumnConfig columnConfig : columnNameMapping) {
            headerMappingMap.put(columnConfig.getName(), columnConfig.getName());
        }
        //获取图片所在位置与新坐标的对照
        Map<String, String> imgPosMapping = new HashMap<>();
        // Built before the loop so image columns can be located by header text when picture keys
        // are registered.
        Map<String, Integer> titleColMap = getTitleColMap(columnNameMapping, importTableConfig, sheet);
        //字典转换并获取图片所在excel的位置
        dataList.forEach(map -> {
            // Rows in dataList are changed in place: columns with an enum map get their
            // transfer2EnumKey value, and image columns become empty strings.
            columnNameMapping.forEach(columnConfig -> {
                if (null != columnConfig.getEnumMap()) {
                    //字典处理
                    Object oldValue = map.get(columnConfig.getName());
                    map.put(columnConfig.getName(), columnConfig.transfer2EnumKey(oldValue));
                }
                //图片字段清空值，并记录图片在原excel中的位置
                if (ImportColumnDataType.IMAGE.equals(columnConfig.getDataType())) {
                    map.put(columnConfig.getName(), "");
                    //获取当前行&图片所在列，并在此进行存储（会比excelRowNum小1）
                    Integer row = (Integer) map.get("excelRowNum");
                    // excelRowNum is read as one-based, so row - 1 is the zero-based sheet row;
                    // rows without it register no picture key.
                    if (null != row) {
                        Integer col = titleColMap.get(columnConfig.getName());
                        if (col != null) {
                            // The target starts empty, e.g. excelRowNum 5 in column 2 registers
                            // 4_2 with an empty value until the fill loop assigns a new position.
                            imgPosMapping.put(String.format(IMAGE_POSITION_FORMAT, row - 1, col), "");
                        }
                    }
                }
            });
        });
        // 填充剩余数据
        for (int i = 0; i < dataList.size(); i++) {
            // Output rows are packed from beginRow in list order whatever their original
            // excelRowNum, e.g. the third entry with beginRow 3 goes to sheet row 5.
            int rowIndex = i + beginRow;
            Row newExcelRow = sheet.createRow(rowIndex);
            // 新增的行数据高度修改成2倍
            newExcelRow.setHeight((short) (newExcelRow.getHeight() * 2));
            // 填充excel数据
            for (int j = 0; j < titleRow.getLastCellNum(); j++) {
                // Columns are driven by the header row, so map entries with no matching header are
                // never written; the header row already includes the error header when one was
                // added.
                if (titleRow.getCell(j) != null) {
                    String header = titleRow.getCell(j).toString();
                    // The header cell's toString must equal a configured name exactly for its
                    // column to be written.
                    String mapping = headerMappingMap.get(header);
                    if (StringUtils.isNotBlank(mapping)) {
                        Map<String, Object> dataMap = dataList.get(i);
                        //获取图片所在位置，用于复制后新坐标相对应
                        Integer oldRowNum = (Integer) dataMap.get("excelRowNum");
                        // Only keys registered earlier get a target, made of the new rowIndex and
                        // the same column, e.g. 4_2 becomes 1_2 when that entry is written at
                        // sheet row 1.
                        if (null != oldRowNum && imgPosMapping.containsKey(String.format(IMAGE_POSITION_FORMAT, oldRowNum - 1, j))) {
                            imgPosMapping.put(String.format(IMAGE_POSITION_FORMAT, oldRowNum - 1, j), String.format(IMAGE_POSITION_FORMAT, rowIndex, j));
                        }
                        Object value = dataMap.get(mapping);
                        // A null value leaves the cell uncreated; anything else is written as text
                        // through formatDefaultDataValue.
                        if (null != value) {
                            Cell cell = newExcelRow.createCell(j);
                            final String columnValue = formatDefaultDataValue(value);
                            cell.setCellType(CellType.STRING);
                            cell.setCellStyle(strStyle);
                            // 如果是异常列,字体颜色设置为红色
                            if (mapping.equals(EXCEL_ERROR_MSG_TITLE)) {
                                cell.setCellStyle(strRedStyle);
                            }
                            cell.setCellValue(columnValue);
                        }
                    }
                }
            }
        }
        // Pictures are repositioned only when at least one configured column has the IMAGE type.
        List<ImportTableConfig.ImportColumnConfig> imageColumnList = columnNameMapping.stream().filter(cc -> ImportColumnDataType.IMAGE.equals(cc.getDataType())).collect(Collectors.toList());
        boolean imageColumnExist = CollectionUtils.isNotEmpty(imageColumnList);
        if (imageColumnExist) {
            changeAndRemoveImage(wb, sheet, imgPosMapping);
        }
        return wb;
    }

    /**
     * Returns header text to column index for each header cell in the title row whose text equals
     * a configured column name, image or not.
     */
    private static Map<String, Integer> getTitleColMap(List<ImportTableConfig.ImportColumnConfig> columnNameMapping, ImportTableConfig importTableConfig, Sheet sheet) {
        //获取本表格的标题及其所在列
        Map<Integer, String> titleMap = getTitleMap(sheet, importTableConfig.getTitleRow());
        Set<Integer> keys = titleMap.keySet();
        //当前表格中已配置列的title及其位置
        Map<String, Integer> imageTitleMap = new HashMap<>();
        for (Integer cn : keys) {
            String titleString = titleMap.get(cn);
            long exist = columnNameMapping.stream().filter(item -> titleString.equals(item.getName())).count();
            if (exist > 0) {
                imageTitleMap.put(titleString, cn);
            }
        }
        return imageTitleMap;
    }

    /**
     * Reads the given row as column index to title, trimmed and with line breaks removed; a
     * missing row yields an empty map, and only existing cells get an entry.
     */
    public static Map<Integer, String> getTitleMap(Sheet sheet, Integer rowNum) {
        //获取key
        Map<Integer, String> titleMap = Maps.newHashMap();
        Row row = sheet.getRow(rowNum);
        if (null == row) {
            return new HashMap<>();
        }
        Iterator<Cell> cellIterator = row.cellIterator();
        while (cellIterator.hasNext()) {
            Cell cell = cellIterator.next();
            String value = getKeyValue(cell);
            value = value.replace("\n", "");
            int i = cell.getColumnIndex();
            titleMap.put(i, value);
        }
        return titleMap;
    }

    /**
     * Trims the string form of the value PoiCellUtil reads from the cell, returning null when that
     * value is null.
     */
    private static String getKeyValue(Cell cell) {
        Object obj = PoiCellUtil.getCellValue(cell);
        return obj == null ? null : obj.toString().trim();
    }

    /**
     * Moves each picture whose top-left cell has a non-empty target in imgPosMapping to that cell,
     * and collapses each other picture to row 0, column 0 with resize(0).
     */
    private static void changeAndRemoveImage(Workbook wb, Sheet sheet, Map<String, String> imgPosMapping) {
        // Any workbook that is not an HSSF one takes the XSSF path, which does nothing unless the
        // sheet's drawing is an XSSFDrawing.
        boolean isXSSFWorkbook = !(wb instanceof HSSFWorkbook);
        //XSSF
        if (isXSSFWorkbook) {
            Drawing<?> drawing = sheet.getDrawingPatriarch();
            if (drawing instanceof XSSFDrawing xssfDrawing) {
                for (XSSFShape shape : xssfDrawing.getShapes()) {
                    if (shape instanceof XSSFPicture) {
                        XSSFPicture picture = (XSSFPicture) shape;
                        XSSFClientAnchor anchor = (XSSFClientAnchor) picture.getClientAnchor();
                        //获取图片当前位置
                        String picIndex = String.format(IMAGE_POSITION_FORMAT, (anchor.getFrom().getRow()),
                            (anchor.getFrom().getCol()));
                        // The key uses the anchor's starting row and column, the same zero-based
                        // form registered in appendDataAtContent.
                        String picPosition = imgPosMapping.get(picIndex);
                        // An unregistered key returns null and a registered but unwritten one
                        // returns an empty string; both go to the else branch.
                        if (StringUtils.isNotBlank(picPosition)) {
                            String[] pos = picPosition.split("_");
                            Integer row = Integer.valueOf(pos[0]);
                            Integer col = Integer.valueOf(pos[1]);
                            // Start and end corners are both set to the target cell.
                            anchor.setCol1(col);
                            anchor.setRow1(row);
                            anchor.setCol2(col);
                            anchor.setRow2(row);
                        } else {
                            anchor.setCol1(0);
                            anchor.setRow1(0);
                            anchor.setCol2(0);
                            anchor.setRow2(0);
                            picture.resize(0);
                        }
                    }
                }
            }
        } else {
            //HSSF
            //获取图片
            List<HSSFPictureData> pictures = ((HSSFWorkbook) wb).getAllPictures();
            // Skipped when the workbook holds no pictures at all or this sheet has no drawing.
            if (!pictures.isEmpty() && ((HSSFSheet) sheet).getDrawingPatriarch() != null) {
                for (HSSFShape shape : ((HSSFSheet) sheet).getDrawingPatriarch().getChildren()) {
                    HSSFClientAnchor anchor = (HSSFClientAnchor) shape.getAnchor();
                    if (shape instanceof HSSFPicture) {
                        HSSFPicture pic = (HSSFPicture) shape;
                        //获取图片当前位置
                        String picIndex = String.format(IMAGE_POSITION_FORMAT, (anchor.getRow1()),
                            (anchor.getCol1()));
                        // Same lookup as the XSSF branch, built from the HSSF anchor's row1 and
                        // col1.
                        String picPosition = imgPosMapping.get(picIndex);
                        if (StringUtils.isNotBlank(picPosition)) {
                            String[] pos = picPosition.split("_");
                            Integer row = Integer.valueOf(pos[0]);
                            Integer col = Integer.valueOf(pos[1]);
                            anchor.setCol1(col);
                            anchor.setRow1(row);
                            anchor.setCol2(col);
                            anchor.setRow2(row);
                        } else {
                            anchor.setCol1(0);
                            anchor.setRow1(0);
                            anchor.setCol2(0);
                            anchor.setRow2(0);
                            pic.resize(0);
                        }
                    }
                }
            }
        }
    }


    /**
     * Date and LocalDateTime become yyyy-MM-dd HH:mm:ss, BigDecimal is rounded half-up to two
     * places (2.345 gives 2.35, 7 gives 7.00), null becomes an empty string and anything else uses
     * toString.
     */
    private static String formatDefaultDataValue(Object dataValue) {
        if (dataValue instanceof Date) {
            return FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format((Date) dataValue);
        } else if (dataValue instanceof LocalDateTime) {
            return LocalDateTimeUtil.format((LocalDateTime) dataValue, "yyyy-MM-dd HH:mm:ss");
        } else if (dataValue instanceof BigDecimal) {
            return ((BigDecimal) dataValue).setScale(2, RoundingMode.HALF_UP).toString();
        } else {
            return dataValue == null ? "" : dataValue.toString();
        }
    }


    /**
     * 生成excel单元格格式
     * 根据type设置文本或常规格式
     */
    private static CellStyle buildCellStyle(Workbook wb, boolean isBold, boolean isNotNull, String type, IndexedColors colors) {

        // Each call creates a new font and a new style in the workbook, even when the arguments
        // repeat.
        Font font = wb.createFont();
        font.setFontHeightInPoints(DEFAULT_EXCEL_FONT_SIZE);
        font.setFontName(DEFAULT_EXCEL_FONT_NAME);
        // 默认字体为黑色
        font.setColor(IndexedColors.BLACK.getIndex());
        if (null != colors) {
            // A given color replaces the default black.
            font.setColor(colors.getIndex());
        }
        if (isBold) {
            font.setBold(true);
        }

        CellStyle style = wb.createCellStyle();
        style.setFont(font);

        DataFormat format = wb.createDataFormat();
        // Any other type, null included, leaves the style's default data format.
        if (StringUtils.equalsIgnoreCase(EXCEL_HEAD_DATA_TYPE_STRING, type)) {
            style.setDataFormat(format.getFormat("text"));
        } else if (StringUtils.equalsIgnoreCase(EXCEL_HEAD_DATA_TYPE_NUMBER, type)) {
            style.setDataFormat(format.getFormat("General"));
        }

        return style;
    }

    /**
     * Adds an error header after the last title cell and writes each message into that column on
     * rows whose one-based number has an entry in errorMsgMap, without moving or clearing any row.
     */
    public static void appendErrorMsg(Workbook wb, ImportTableConfig config, Map<Integer, ImportErrorMsgDto> errorMsgMap) {
        CellStyle strRedStyle = buildCellStyle(wb, false, false, EXCEL_HEAD_DATA_TYPE_STRING, IndexedColors.RED);
        Sheet sheet = wb.getSheetAt(config.getSheetNo());
        Row titleRow = sheet.getRow(config.getTitleRow());
        int lastCellNum = titleRow.getLastCellNum();
        // 增加一个头部
        Cell errorCell = titleRow.createCell(lastCellNum);
        final String columnValue = formatDefaultDataValue(EXCEL_ERROR_MSG_TITLE);
        errorCell.setCellType(CellType.STRING);
        errorCell.setCellStyle(strRedStyle);
        errorCell.setCellValue(columnValue);
        //从数据起始行开始，错误信息的key为excel行号(从1开始)
        int begin = config.getTitleRow() + config.getStartRow() + 1;
        for (int i = begin; i <= sheet.getLastRowNum(); i++) {
            ImportErrorMsgDto errorMsgDto = errorMsgMap.get(i + 1);
            // Rows without a message and indexes without a row are skipped, so those rows keep an
            // empty error cell.
            if (null == errorMsgDto) {
                continue;
            }
            Row newExcelRow = sheet.getRow(i);
            if (null == newExcelRow) {
                continue;
            }
            // lastCellNum was read before the header was added, so each message lands in the new
            // header's column.
            Cell cell = newExcelRow.createCell(lastCellNum);
            cell.setCellType(CellType.STRING);
            cell.setCellStyle(strRedStyle);
            cell.setCellValue(errorMsgDto.getErrorMsg());
        }
    }
}
