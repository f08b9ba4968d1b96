/*
 * Contract for loading a sequence configuration by name and advancing a named counter with date
 * bucket and expiry.
 */
package com.valsalin.framework.sequence;

import com.valsalin.framework.sequence.model.SequenceInfo;

public interface ISequenceRepository {

    SequenceInfo selectSequenceEntity(String name);


    Long generateNextSequenceNumber(String sequenceName, String dateValue, Long startNum, Long incr, long expireTimeout);

}
