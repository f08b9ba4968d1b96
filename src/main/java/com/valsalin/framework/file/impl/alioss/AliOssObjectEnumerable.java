/*
 * Turns an AliOssObjectLoader into an Iterable that walks its objects page by page. Each iterator
 * keeps a buffer that the loader appends to; the buffer is cleared once fully read and refilled
 * while the loader reports more.
 */
package com.valsalin.framework.file.impl.alioss;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class AliOssObjectEnumerable implements Iterable<AliOssObject> {

    private final AliOssObjectLoader loader;

    public AliOssObjectEnumerable(final AliOssObjectLoader loader) {
        this.loader = loader;
    }

    @Override
    public Iterator<AliOssObject> iterator() {
        return new InnerEnumerator(loader);
    }

    /**
     * The first page is loaded in the constructor, so creating an iterator already runs one load.
     */
    static class InnerEnumerator implements Iterator<AliOssObject> {

        private final AliOssObjectLoader loader;
        private final List<AliOssObject> objects;
        private int index;

        public InnerEnumerator(AliOssObjectLoader loader) {
            if (loader == null) {
                // A null loader is replaced by one that loads nothing and reports no more, so
                // iteration simply ends.
                loader = new AliOssObjectLoader() {
                    @Override
                    public void load(final List<AliOssObject> objects) {

                    }

                    @Override
                    public boolean isMore() {
                        return false;
                    }
                };
            }
            this.loader = loader;
            this.objects = new ArrayList<>();
            index = 0;

            loader.load(objects);
        }

        @Override
        public boolean hasNext() {
            // May return true when the loader still reports more but the next page turns out
            // empty.
            return index < objects.size() || loader.isMore();
        }

        @Override
        public AliOssObject next() {
            if (index >= objects.size()) {
                if (!loader.isMore()) {
                    // Returns null instead of throwing when no objects are left.
                    return null;
                }
                loader.load(objects);
                if (CollectionUtils.isEmpty(objects)) {
                    return null;
                }
            }

            final AliOssObject obj = objects.get(index);
            index++;

            // Once the last buffered object is taken, the buffer is emptied and the index reset,
            // so the next load fills it from position 0.
            if (index >= objects.size()) {
                objects.clear();
                index = 0;
            }
            return obj;
        }
    }
}
