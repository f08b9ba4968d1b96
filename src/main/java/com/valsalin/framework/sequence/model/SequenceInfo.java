/*
 * Holds one sequence definition as seven nullable fields, each mapped by fastjson to the JSON key
 * named in its @JSONField annotation, so a stored JSON text can be parsed straight into it. The
 * equality, hash and string methods all read the fields through their getters, and equals and
 * hashCode cover the same seven fields, so equal instances always share a hash code.
 */
package com.valsalin.framework.sequence.model;

import com.alibaba.fastjson.annotation.JSONField;

public class SequenceInfo {

    @JSONField(name = "name")
    private String name;

    /**
     * Boxed Long, so a JSON text without this key leaves it null rather than zero.
     */
    @JSONField(name = "incrementNumber")
    private Long incrementNumber;

    @JSONField(name = "startNumber")
    private Long startNumber;

    @JSONField(name = "maxNo")
    private Long maxNo;

    /**
     * Kept as raw text; CycleType.parseCycleType can turn a value such as "day" into
     * CycleType.DAY, since it upper-cases first, and it gives DEFAULT for null or unknown text.
     */
    @JSONField(name = "cycleType")
    private String cycleType;

    @JSONField(name = "description")
    private String description;

    @JSONField(name = "sequenceRegex")
    private String sequenceRegex;

    public String getName() {
        return this.name;
    }

    public Long getIncrementNumber() {
        return this.incrementNumber;
    }

    public Long getStartNumber() {
        return this.startNumber;
    }

    public Long getMaxNo() {
        return this.maxNo;
    }

    public String getCycleType() {
        return this.cycleType;
    }

    public String getDescription() {
        return this.description;
    }

    public String getSequenceRegex() {
        return this.sequenceRegex;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setIncrementNumber(final Long incrementNumber) {
        this.incrementNumber = incrementNumber;
    }

    public void setStartNumber(final Long startNumber) {
        this.startNumber = startNumber;
    }

    public void setMaxNo(final Long maxNo) {
        this.maxNo = maxNo;
    }

    public void setCycleType(final String cycleType) {
        this.cycleType = cycleType;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setSequenceRegex(final String sequenceRegex) {
        this.sequenceRegex = sequenceRegex;
    }

    /**
     * Returns true only when the other object is a SequenceInfo that also accepts this one through
     * canEqual and every field matches, with two nulls counting as a match.
     */
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SequenceInfo)) {
            return false;
        }
        final SequenceInfo other = (SequenceInfo) o;
        // Asking the other object, not this one, lets a subclass that overrides canEqual refuse to
        // equal a plain SequenceInfo, which keeps equals symmetric in both directions.
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$incrementNumber = this.getIncrementNumber();
        final Object other$incrementNumber = other.getIncrementNumber();
        // A null field matches only a null field; otherwise Long.equals compares values, so 5L
        // equals another 5L even when they are different boxed objects.
        if (this$incrementNumber == null ? other$incrementNumber != null : !this$incrementNumber.equals(other$incrementNumber)) {
            return false;
        }
        final Object this$startNumber = this.getStartNumber();
        final Object other$startNumber = other.getStartNumber();
        if (this$startNumber == null ? other$startNumber != null : !this$startNumber.equals(other$startNumber)) {
            return false;
        }
        final Object this$maxNo = this.getMaxNo();
        final Object other$maxNo = other.getMaxNo();
        if (this$maxNo == null ? other$maxNo != null : !this$maxNo.equals(other$maxNo)) {
            return false;
        }
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) {
            return false;
        }
        final Object this$cycleType = this.getCycleType();
        final Object other$cycleType = other.getCycleType();
        if (this$cycleType == null ? other$cycleType != null : !this$cycleType.equals(other$cycleType)) {
            return false;
        }
        final Object this$description = this.getDescription();
        final Object other$description = other.getDescription();
        if (this$description == null ? other$description != null : !this$description.equals(other$description)) {
            return false;
        }
        final Object this$sequenceRegex = this.getSequenceRegex();
        final Object other$sequenceRegex = other.getSequenceRegex();
        if (this$sequenceRegex == null ? other$sequenceRegex != null : !this$sequenceRegex.equals(other$sequenceRegex)) {
            return false;
        }
        return true;
    }

    /**
     * Subclasses that add their own fields should override this to accept only their own type.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof SequenceInfo;
    }

    /**
     * Folds each field into the running result as result * 59 + fieldHash, using 43 for a null
     * field and letting int arithmetic wrap on overflow. With every field null, the first step
     * gives 1 * 59 + 43 = 102 and the second gives 102 * 59 + 43 = 6061.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $incrementNumber = this.getIncrementNumber();
        result = result * PRIME + ($incrementNumber == null ? 43 : $incrementNumber.hashCode());
        final Object $startNumber = this.getStartNumber();
        result = result * PRIME + ($startNumber == null ? 43 : $startNumber.hashCode());
        final Object $maxNo = this.getMaxNo();
        result = result * PRIME + ($maxNo == null ? 43 : $maxNo.hashCode());
        final Object $name = this.getName();
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        final Object $cycleType = this.getCycleType();
        result = result * PRIME + ($cycleType == null ? 43 : $cycleType.hashCode());
        final Object $description = this.getDescription();
        result = result * PRIME + ($description == null ? 43 : $description.hashCode());
        final Object $sequenceRegex = this.getSequenceRegex();
        result = result * PRIME + ($sequenceRegex == null ? 43 : $sequenceRegex.hashCode());
        return result;
    }

    /**
     * String concatenation prints unset fields as the word null instead of throwing.
     */
    public String toString() {
        return "SequenceInfo(name=" + this.getName() + ", incrementNumber=" + this.getIncrementNumber() + ", startNumber=" + this.getStartNumber() + ", maxNo=" + this.getMaxNo() + ", cycleType=" + this.getCycleType() + ", description=" + this.getDescription() + ", sequenceRegex=" + this.getSequenceRegex() + ")";
    }
}
