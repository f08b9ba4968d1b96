/*
 * Bean whose methods all run SELECT DATABASE() through one shared JdbcTemplate and differ only in
 * their @TargetDataSource name, so a caller can see which database each call reached.
 */
package com.valsalin.base.jdbc;

import com.valsalin.framework.jdbc.datasource.TargetDataSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/** A host bean reading the current database name from the master or from slave1. */
@Component
public class DatabaseNameReader {

    @Autowired
    JdbcTemplate jdbcTemplate;

    @Autowired
    @Lazy
    DatabaseNameReader self;

    public String master() {
        return jdbcTemplate.queryForObject("SELECT DATABASE()", String.class);
    }

    @TargetDataSource(name = "slave1")
    public String slave() {
        return jdbcTemplate.queryForObject("SELECT DATABASE()", String.class);
    }

    @TargetDataSource(name = "slave1")
    public String slaveAfterNestedCall() {
        // Routed through the proxy so the nested switch runs in full before this method's own
        // query.
        self.slave();
        return jdbcTemplate.queryForObject("SELECT DATABASE()", String.class);
    }

    @TargetDataSource(name = "no-such-slave")
    public String unknown() {
        return jdbcTemplate.queryForObject("SELECT DATABASE()", String.class);
    }
}
