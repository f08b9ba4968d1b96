/*
 * Test component whose three methods share one cache key prefix. An atomic counter grows by one
 * for each id the method bodies really load, so a test can tell which calls reached them.
 */
package com.valsalin.base.adapter;

import com.valsalin.framework.data.annotation.BaseDataRedisAnnotation;
import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** A host adapter whose lookups are cached by 006; it counts the ids it really loads. */
@Component
public class DemoBaseDataAdapter {

    private final AtomicInteger loads = new AtomicInteger();

    public int loadCount() {
        return loads.get();
    }

    @BaseDataRedisAnnotation(dataKeyPrefix = "base-test:item:")
    public DemoItem selectItem(Long id) {
        loads.incrementAndGet();
        // The name includes the count after the increment, so repeat loads of one id differ. If
        // this is the third load overall, id 1 becomes "item-1-3".
        return new DemoItem(id, "item-" + id + "-" + loads.get());
    }

    /**
     * The test expects this call to leave the id's cache key empty, so the next selectItem loads
     * afresh.
     */
    @BaseDataRedisAnnotation(dataKeyPrefix = "base-test:item:", isUpdateCache = true)
    public DemoItem refreshItem(Long id) {
        return selectItem(id);
    }

    /**
     * objectFullClassName names the element type of the list. Each loaded id adds one to the
     * counter, and these names carry no count.
     */
    @BaseDataRedisAnnotation(dataKeyPrefix = "base-test:item:", objectFullClassName = "com.valsalin.base.adapter.DemoItem")
    public List<DemoItem> selectItems(List<Long> ids) {
        List<DemoItem> items = new ArrayList<>();
        for (Long id : ids) {
            loads.incrementAndGet();
            items.add(new DemoItem(id, "item-" + id));
        }
        return items;
    }
}
