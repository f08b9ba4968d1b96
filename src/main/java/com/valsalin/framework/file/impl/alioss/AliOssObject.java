/*
 * Holds one bucket object's key and bucket plus a string map of its metadata, either given up
 * front or produced on first read by a function that receives this object. Getters read fixed map
 * entries through getInfo.
 */
package com.valsalin.framework.file.impl.alioss;

import java.util.Map;
import java.util.function.Function;

import lombok.Getter;
import lombok.ToString;

@ToString
public class AliOssObject {

    private final String key;
    @Getter
    private final String bucket;
    /**
     * Set only by the lazy constructor; it is given this object so it can read the key.
     */
    private Function<AliOssObject, Map<String, String>> ossObjectDataFunction;
    /**
     * Null until the first getInfo call in the lazy case; afterwards the cached map is reused.
     */
    private Map<String, String> ossObjectData;

    public AliOssObject(final String bucket, final String key,
            final Function<AliOssObject, Map<String, String>> ossObjectDataFunction) {
        this.key = key;
        this.bucket = bucket;
        this.ossObjectDataFunction = ossObjectDataFunction;
        this.ossObjectData = null;
    }

    /**
     * Eager form: the map is fixed and no loading function is held.
     */
    public AliOssObject(final String bucket, final String key, final Map<String, String> ossObjectData) {
        this.key = key;
        this.bucket = bucket;
        this.ossObjectData = ossObjectData;
    }

    public String getId() {
        return getInfo("id");
    }

    public String getName() {
        return getInfo("name");
    }

    public String getExt() {
        return getInfo("ext");
    }

    public String getTag() {
        return getInfo("tag");
    }

    public String getPropsValue() {
        return getInfo("props");
    }

    /**
     * A listed object loads its map through the function on first read. Returns null when no map
     * is held or the name is absent from it.
     */
    public String getInfo(final String name) {
        if (ossObjectData == null && ossObjectDataFunction != null) {
            ossObjectData = ossObjectDataFunction.apply(this);
        }
        return ossObjectData != null ? ossObjectData.getOrDefault(name, null) : null;
    }

    public String getKey() {
        return key;
    }
}
