/*
 * Mutable holder for one table's batch id request: Redis key, batch size, whether the key existed,
 * the database seed id and the reserved maximum.
 */
package com.valsalin.framework.sequence;

import lombok.Data;

@Data
public class IdSequenceInfo {

  private String tableName;
  private String sequenceKey;
  private int size;

  private Boolean isExistInRedis;
  private Long startId;
  private Long maxId;

  public IdSequenceInfo() {
  }

  public IdSequenceInfo(String tableName, String sequenceKey, int size) {
    this.tableName = tableName;
    this.sequenceKey = sequenceKey;
    this.size = size;
  }
}
