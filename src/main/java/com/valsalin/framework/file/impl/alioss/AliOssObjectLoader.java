/*
 * Supplies listed objects a page at a time: load appends, isMore reports remaining pages.
 */
package com.valsalin.framework.file.impl.alioss;

import java.util.List;

public interface AliOssObjectLoader {

    /**
     * 加載對象
     *
     * @param objects 加載后的目标对象
     */
    void load(List<AliOssObject> objects);

    boolean isMore();
}
