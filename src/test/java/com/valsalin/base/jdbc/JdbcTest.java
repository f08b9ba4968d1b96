/*
 * Integration tests on the shared test context. One checks that the data source annotation sends
 * single calls to slave1 and falls back to the master afterwards and for an unknown name. The
 * other writes and reads an extend-column entity through ExtDemoMapper and checks that an illegal
 * extend key is refused.
 */
package com.valsalin.base.jdbc;

import com.alibaba.fastjson.JSONObject;
import com.valsalin.BaseTest;
import com.valsalin.framework.jdbc.mybatis.exception.ExtendSqlProviderException;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.*;

class JdbcTest extends BaseTest {

    @Autowired
    DatabaseNameReader reader;
    @Autowired
    JdbcTemplate jdbcTemplate;
    @Autowired
    ExtDemoMapper extDemoMapper;

    /** 014-a: @TargetDataSource switches to the slave for one call; an unknown name stays on the master. */
    @Test
    void job014aMasterSlaveSwitch() {
        // Creates test_slave, the database the asserts below expect slave1 to report; IF NOT
        // EXISTS keeps reruns working.
        jdbcTemplate.execute("CREATE DATABASE IF NOT EXISTS test_slave");
        assertEquals("test", reader.master());
        assertEquals("test_slave", reader.slave());
        // Shows the switch lasted only for that one call.
        assertEquals("test", reader.master());
        assertEquals("test", reader.unknown());
        // a nested annotated call hands the slave back to the outer one
        assertEquals("test_slave", reader.slaveAfterNestedCall());
        assertEquals("test", reader.master());
    }

    /** 014-b: extend columns written by ExtensionMapper and read back into the @ExtendColumn field. */
    @Test
    void job014bExtendColumns() {
        // color gets a real column although ExtDemo has no color field, so it can only be written
        // from the ext object.
        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS base_ext_demo (id BIGINT PRIMARY KEY, demo_name VARCHAR(64),"
                + " size_no INT, color VARCHAR(16))");
        // Clears row 901 first so the insert count of 1 holds on reruns.
        jdbcTemplate.update("DELETE FROM base_ext_demo WHERE id = ?", 901L);
        ExtDemo demo = new ExtDemo();
        demo.setId(901L);
        demo.setDemoName("first");
        JSONObject ext = new JSONObject();
        ext.put("color", "red");
        ext.put("size_no", 3);
        demo.setExt(ext);
        assertEquals(1, extDemoMapper.insertExtendModel(demo));

        demo.setDemoName("second");
        demo.getExt().put("color", "blue");
        // size_no is dropped from ext, yet the read below expects the stored 3, so the update
        // leaves absent keys untouched.
        demo.getExt().remove("size_no");
        assertEquals(1, extDemoMapper.updateExtendModelById(demo));

        ExtDemo read = extDemoMapper.selectExt(901L);
        assertEquals("second", read.getDemoName());
        assertEquals(3, read.getSizeNo());
        assertEquals("blue", read.getExt().getString("color"));
        // demo_name comes back as a regular field and does not leak into the ext object.
        assertFalse(read.getExt().containsKey("demo_name"));

        demo.setId(902L);
        // A key that is not a plain column name must make the SQL provider fail; the test accepts
        // any wrapper exception and checks only its root cause.
        demo.getExt().put("bad column;", "x");
        Exception refused = assertThrows(Exception.class, () -> extDemoMapper.insertExtendModel(demo));
        assertInstanceOf(ExtendSqlProviderException.class, ExceptionUtils.getRootCause(refused));
    }
}
