/*
 * Tests the two sequence generators. Table ids continue after the stored maximum, and document
 * numbers are built from a template read from a Redis hash. Each test first deletes its Redis
 * counter so numbering starts from a known state; the values asserted then follow from the seed
 * row or the template.
 */
package com.valsalin.base.sequence;

import com.valsalin.BaseTest;
import com.valsalin.framework.redis.RedisHelper;
import com.valsalin.framework.sequence.DistributedSequenceGenerator;
import com.valsalin.framework.sequence.IdSequenceGenerator;
import com.valsalin.framework.sequence.exception.SequenceNotFoundException;
import com.valsalin.framework.sequence.exception.SequenceRuntimeException;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import static org.junit.jupiter.api.Assertions.*;

class SequenceTest extends BaseTest {

    @Autowired
    IdSequenceGenerator idSequenceGenerator;
    @Autowired
    DistributedSequenceGenerator sequenceGenerator;
    @Autowired
    SeqDemoMapper seqDemoMapper;
    @Autowired
    JdbcTemplate jdbcTemplate;

    /** 022-a: ids continue after MAX(ID) of the table, also for mybatis-plus inserts without an id. */
    @Test
    void job022aTableIds() {
        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS base_seq_demo (id BIGINT PRIMARY KEY, title VARCHAR(64))");
        // Empties the table and seeds id 500, then drops the Redis counter so the generator starts
        // again from MAX(id) instead of an old count.
        jdbcTemplate.update("DELETE FROM base_seq_demo");
        jdbcTemplate.update("INSERT INTO base_seq_demo (id, title) VALUES (?, ?)", 500L, "seed");
        RedisHelper.getRedisTemplate().delete("valsalin:sequence:id:base_seq_demo");

        // Worked: MAX(id) 500 plus 1 gives 501.
        assertEquals(501L, idSequenceGenerator.generateId("base_seq_demo"));
        SeqDemo demo = new SeqDemo();
        demo.setTitle("by mybatis-plus");
        seqDemoMapper.insert(demo);
        // An insert without an id gets 502, so the mybatis-plus id path uses the same counter.
        assertEquals(502L, demo.getId());
        // Resolves the table through SeqDemo's @TableName and reserves three ids in one call: 503,
        // 504, 505.
        Long[] batch = idSequenceGenerator.batchGenerateId(SeqDemo.class, 3);
        assertArrayEquals(new Long[]{503L, 504L, 505L}, batch);
    }

    /** 022-b: document numbers from a template, with a daily cycle, a test preview, a cap and an unknown name. */
    @Test
    void job022bDocumentNumbers() {
        String name = "base-test-po";
        // The counter key ends in today's yyyyMMdd, which is how the DAY cycle starts a new count
        // each day.
        String day = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        RedisHelper.getRedisTemplate().delete("valsalin:sequence:engine:value:" + name + ":" + day);
        // Template: start 10, step 2, cap 12, daily cycle; the expression joins obj.code and sn
        // padded to five digits.
        RedisHelper.getRedisTemplate().opsForHash().put("valsalin:sequence:engine:template", name,
                "{\"name\":\"" + name + "\",\"incrementNumber\":2,\"startNumber\":10,\"maxNo\":12,\"cycleType\":\"DAY\","
                        + "\"sequenceRegex\":\"[[${obj.code}]]-[[${#numbers.formatInteger(sn,5)}]]\"}");

        // A test-mode preview yields 00001 and does not use up the counter, since the first real
        // number is still 10.
        assertEquals("PO-00001", sequenceGenerator.buildSequence(name, "{\"code\":\"PO\"}", true));
        String first = sequenceGenerator.buildSequence(name, "{\"code\":\"PO\"}", false);
        String second = sequenceGenerator.buildSequence(name, "{\"code\":\"PO\"}", false);
        // Worked: 10, then 10 + 2 = 12, which equals the cap and is still allowed; the next would
        // be 14 and must throw.
        assertEquals("PO-00012", second);
        assertEquals("PO-00010", first);
        // The daily counter key must carry an expiry.
        assertTrue(RedisHelper.getRedisTemplate().getExpire("valsalin:sequence:engine:value:" + name + ":" + day) > 0);
        assertThrows(SequenceRuntimeException.class, () -> sequenceGenerator.buildSequence(name, "{\"code\":\"PO\"}", false));
        // A name missing from the template hash throws SequenceNotFoundException even with null
        // params.
        assertThrows(SequenceNotFoundException.class, () -> sequenceGenerator.buildSequence("base-test-none", null, false));
    }
}
