/*
 * Integration test of the Redis cache that the annotation puts on DemoBaseDataAdapter. It uses the
 * adapter's load counter to tell cache hits from real calls.
 */
package com.valsalin.base.adapter;

import com.alibaba.fastjson.JSONArray;
import com.valsalin.BaseTest;
import com.valsalin.framework.redis.RedisHelper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class BaseDataCacheTest extends BaseTest {

    @Autowired
    DemoBaseDataAdapter adapter;

    /** 006-a: one id read through the cache, evict, then a list whose misses alone go to the method. */
    @Test
    void job006aReadThroughCache() {
        // Deletes the keys for ids 1 to 3 so the run starts with misses. Each key is "valsalin:"
        // followed by the annotation's prefix and the id.
        RedisHelper.getRedisTemplate().delete(List.of("valsalin:base-test:item:1", "valsalin:base-test:item:2", "valsalin:base-test:item:3"));
        int before = adapter.loadCount();
        DemoItem first = adapter.selectItem(1L);
        DemoItem cached = adapter.selectItem(1L);
        assertEquals(first, cached);
        // Only the first call loaded; the second came from the cache.
        assertEquals(before + 1, adapter.loadCount());
        // getExpire without a unit reports seconds.
        assertTrue(RedisHelper.getRedisTemplate().getExpire("valsalin:base-test:item:1") > 25000);

        adapter.refreshItem(1L);
        assertNull(RedisHelper.getRedisTemplate().opsForValue().get("valsalin:base-test:item:1"), "evicted");
        // The refresh emptied the key, so this call loads again. The name embeds the new load
        // count, so it differs from the first.
        assertNotEquals(first.getName(), adapter.selectItem(1L).getName());

        int beforeList = adapter.loadCount();
        Object result = adapter.selectItems(List.of(1L, 2L, 3L));
        JSONArray items = (JSONArray) result;
        assertEquals(3, items.size(), "hits are not repeated");
        // Id 1 was cached by the read just before, so only ids 2 and 3 reach the method: the
        // counter rises by 2 while all three items come back.
        assertEquals(beforeList + 2, adapter.loadCount(), "only the misses are loaded");
        assertNotNull(RedisHelper.getRedisTemplate().opsForValue().get("valsalin:base-test:item:3"));
        // A null id cannot form a key, but the method must still run and return an item.
        assertNotNull(adapter.selectItem(null), "an id the cache can't key still runs the method");
    }
}
