/*
 * Holds the settings for one RocketMQ push consumer as plain mutable fields and gives them value
 * semantics, so two settings objects compare, hash and print by content. The normal and orderly
 * initializers read the group, keys, server address, timeout, thread count, instance id and batch
 * size from it when they build and start a consumer, and the normal one also reads the message
 * model. equals and hashCode walk the same fourteen fields, so an instance used as a map key must
 * not be changed while it is stored.
 */
package com.valsalin.framework.mq.initial;

/**
 * @Description: mq消费者参数相关参数信息
 */
public class MqConsumerProperties {
    /**
     * Settings for one consumer. The initializers read them when they build a push consumer. Plain
     * mutable fields with no validation: any range limits are applied where the values are used.
     */
    private String groupId;
    /**
     * When accessKey and secretKey are both empty, the consumer connects without an ACL hook. If
     * either one is set, both go into the session credentials.
     */
    private String accessKey;
    private String secretKey;
    /**
     * Both initializers pass this unchanged to setConsumeThreadMax, with no clamp like the one
     * applied to the batch size.
     */
    private int consumeThreadNums;
    /**
     * Passed unchanged to setConsumeTimeout by both initializers.
     */
    private int consumeTimeout;
    /**
     * Given to setNamesrvAddr on every consumer that is built, whatever its value, null included.
     */
    private String nameServerAddress;
    /**
     * When non-empty, this is used as both the client instance name and the namespace.
     */
    private String mqInstanceId;
    private int maxCachedMessageAmount;
    private int maxCachedMessageSizeInMiB;
    /**
     * Only "BROADCASTING", in any letter case, changes the model, and only in the normal consumer.
     * Null or any other text leaves the client default.
     */
    private String messageModel;
    private int maxBatchMessageCount;
    /**
     * The initializers clamp this to 1..1024 before use: 0 or -3 becomes 1, 5000 becomes 1024.
     */
    private int consumeMessageBatchMaxSize;
    private long suspendTimeMillis;
    private int maxReconsumeTimes;


    /**
     * Getters return fields as stored. equals, hashCode and toString read through them rather than
     * the fields, so a subclass that overrides a getter changes those results too.
     */
    public String getGroupId() {
        return groupId;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public int getConsumeThreadNums() {
        return consumeThreadNums;
    }

    public int getConsumeTimeout() {
        return consumeTimeout;
    }

    public String getNameServerAddress() {
        return nameServerAddress;
    }

    public String getMqInstanceId() {
        return mqInstanceId;
    }

    public int getMaxCachedMessageAmount() {
        return maxCachedMessageAmount;
    }

    public int getMaxCachedMessageSizeInMiB() {
        return maxCachedMessageSizeInMiB;
    }

    public String getMessageModel() {
        return messageModel;
    }

    public int getMaxBatchMessageCount() {
        return maxBatchMessageCount;
    }

    public int getConsumeMessageBatchMaxSize() {
        return consumeMessageBatchMaxSize;
    }

    public long getSuspendTimeMillis() {
        return suspendTimeMillis;
    }

    public int getMaxReconsumeTimes() {
        return maxReconsumeTimes;
    }

    public void setGroupId(final String groupId) {
        this.groupId = groupId;
    }

    public void setAccessKey(final String accessKey) {
        this.accessKey = accessKey;
    }

    public void setSecretKey(final String secretKey) {
        this.secretKey = secretKey;
    }

    public void setConsumeThreadNums(final int consumeThreadNums) {
        this.consumeThreadNums = consumeThreadNums;
    }

    public void setConsumeTimeout(final int consumeTimeout) {
        this.consumeTimeout = consumeTimeout;
    }

    public void setNameServerAddress(final String nameServerAddress) {
        this.nameServerAddress = nameServerAddress;
    }

    public void setMqInstanceId(final String mqInstanceId) {
        this.mqInstanceId = mqInstanceId;
    }

    public void setMaxCachedMessageAmount(final int maxCachedMessageAmount) {
        this.maxCachedMessageAmount = maxCachedMessageAmount;
    }

    public void setMaxCachedMessageSizeInMiB(final int maxCachedMessageSizeInMiB) {
        this.maxCachedMessageSizeInMiB = maxCachedMessageSizeInMiB;
    }

    public void setMessageModel(final String messageModel) {
        this.messageModel = messageModel;
    }

    public void setMaxBatchMessageCount(final int maxBatchMessageCount) {
        this.maxBatchMessageCount = maxBatchMessageCount;
    }

    public void setConsumeMessageBatchMaxSize(final int consumeMessageBatchMaxSize) {
        this.consumeMessageBatchMaxSize = consumeMessageBatchMaxSize;
    }

    public void setSuspendTimeMillis(final long suspendTimeMillis) {
        this.suspendTimeMillis = suspendTimeMillis;
    }

    public void setMaxReconsumeTimes(final int maxReconsumeTimes) {
        this.maxReconsumeTimes = maxReconsumeTimes;
    }

    /**
     * Two instances are equal only when all fourteen fields match. Two null strings count as
     * equal.
     */
    @Override
    public boolean equals(final Object o) {
        // The same reference is equal at once, with no field reads.
        if (o == this) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false here without a separate null
        // check.
        if (!(o instanceof MqConsumerProperties)) {
            return false;
        }
        // The cast cannot fail, because the instanceof check above has passed.
        final MqConsumerProperties other = (MqConsumerProperties) o;
        // The other side is asked too. A subclass that narrows canEqual then never equals a plain
        // instance, which keeps equals symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        // The eight primitive fields are compared first with !=, and the first mismatch returns
        // false. The string checks below run only when all eight numbers agree.
        if (this.getConsumeThreadNums() != other.getConsumeThreadNums()) {
            return false;
        }
        if (this.getConsumeTimeout() != other.getConsumeTimeout()) {
            return false;
        }
        if (this.getMaxCachedMessageAmount() != other.getMaxCachedMessageAmount()) {
            return false;
        }
        if (this.getMaxCachedMessageSizeInMiB() != other.getMaxCachedMessageSizeInMiB()) {
            return false;
        }
        if (this.getMaxBatchMessageCount() != other.getMaxBatchMessageCount()) {
            return false;
        }
        if (this.getConsumeMessageBatchMaxSize() != other.getConsumeMessageBatchMaxSize()) {
            return false;
        }
        // Compared as a full 64-bit value, so 5 and 2^32 + 5 are unequal.
        if (this.getSuspendTimeMillis() != other.getSuspendTimeMillis()) {
            return false;
        }
        if (this.getMaxReconsumeTimes() != other.getMaxReconsumeTimes()) {
            return false;
        }
        final Object this$groupId = this.getGroupId();
        final Object other$groupId = other.getGroupId();
        // The labelled block is a null-safe compare: a match or two nulls breaks out to the next
        // field, and anything else falls through to return false. With this null and other "g",
        // the inner if fails and false is returned. With this "g" and other null,
        // String.equals(null) is false and the same happens.
        groupIdCheck:
        {
            if (this$groupId == null) {
                if (other$groupId == null) {
                    break groupIdCheck;
                }
            } else if (this$groupId.equals(other$groupId)) {
                break groupIdCheck;
            }
            return false;
        }
        // Same null-safe pattern as groupId, and each remaining string block repeats it. A new
        // string field needs its own block here and a matching line in hashCode, or equal objects
        // could hash differently.
        final Object this$accessKey = this.getAccessKey();
        final Object other$accessKey = other.getAccessKey();
        accessKeyCheck:
        {
            if (this$accessKey == null) {
                if (other$accessKey == null) {
                    break accessKeyCheck;
                }
            } else if (this$accessKey.equals(other$accessKey)) {
                break accessKeyCheck;
            }
            return false;
        }
        final Object this$secretKey = this.getSecretKey();
        final Object other$secretKey = other.getSecretKey();
        secretKeyCheck:
        {
            if (this$secretKey == null) {
                if (other$secretKey == null) {
                    break secretKeyCheck;
                }
            } else if (this$secretKey.equals(other$secretKey)) {
                break secretKeyCheck;
            }
            return false;
        }
        final Object this$nameServerAddress = this.getNameServerAddress();
        final Object other$nameServerAddress = other.getNameServerAddress();
        nameServerAddressCheck:
        {
            if (this$nameServerAddress == null) {
                if (other$nameServerAddress == null) {
                    break nameServerAddressCheck;
                }
            } else if (this$nameServerAddress.equals(other$nameServerAddress)) {
                break nameServerAddressCheck;
            }
            return false;
        }
        final Object this$mqInstanceId = this.getMqInstanceId();
        final Object other$mqInstanceId = other.getMqInstanceId();
        mqInstanceIdCheck:
        {
            if (this$mqInstanceId == null) {
                if (other$mqInstanceId == null) {
                    break mqInstanceIdCheck;
                }
            } else if (this$mqInstanceId.equals(other$mqInstanceId)) {
                break mqInstanceIdCheck;
            }
            return false;
        }
        // The last field decides the result directly: equal or both null gives true.
        final Object this$messageModel = this.getMessageModel();
        final Object other$messageModel = other.getMessageModel();
        if (this$messageModel == null) {
            if (other$messageModel == null) {
                return true;
            }
        } else if (this$messageModel.equals(other$messageModel)) {
            return true;
        }
        return false;
    }

    /**
     * A subclass that adds state overrides this to accept only its own type.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof MqConsumerProperties;
    }

    /**
     * Mixes the same fields as equals, so equal instances hash alike. Each null string adds 43,
     * and int overflow wraps silently.
     */
    @Override
    public int hashCode() {
        // Each step multiplies the running result by 59 and adds one field's term, starting from
        // 1, so field order changes the hash. With consumeThreadNums 4, the first step gives 1 *
        // 59 + 4 = 63.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getConsumeThreadNums();
        result = result * PRIME + this.getConsumeTimeout();
        result = result * PRIME + this.getMaxCachedMessageAmount();
        result = result * PRIME + this.getMaxCachedMessageSizeInMiB();
        result = result * PRIME + this.getMaxBatchMessageCount();
        result = result * PRIME + this.getConsumeMessageBatchMaxSize();
        final long $suspendTimeMillis = this.getSuspendTimeMillis();
        // Folds the high 32 bits into the low ones. For 2^32 + 5, (1 ^ (2^32 + 5)) cast to int
        // gives 4.
        result = result * PRIME + (int) ($suspendTimeMillis >>> 32 ^ $suspendTimeMillis);
        result = result * PRIME + this.getMaxReconsumeTimes();
        final Object $groupId = this.getGroupId();
        // A non-null string uses String.hashCode, which depends only on content, so strings that
        // equals accepts add the same term.
        result = result * PRIME + (($groupId == null) ? 43 : $groupId.hashCode());
        final Object $accessKey = this.getAccessKey();
        result = result * PRIME + (($accessKey == null) ? 43 : $accessKey.hashCode());
        final Object $secretKey = this.getSecretKey();
        result = result * PRIME + (($secretKey == null) ? 43 : $secretKey.hashCode());
        final Object $nameServerAddress = this.getNameServerAddress();
        result = result * PRIME + (($nameServerAddress == null) ? 43 : $nameServerAddress.hashCode());
        final Object $mqInstanceId = this.getMqInstanceId();
        result = result * PRIME + (($mqInstanceId == null) ? 43 : $mqInstanceId.hashCode());
        final Object $messageModel = this.getMessageModel();
        result = result * PRIME + (($messageModel == null) ? 43 : $messageModel.hashCode());
        return result;
    }

    /**
     * Prints all fourteen fields in declaration order, accessKey and secretKey included, each as
     * stored. Null strings appear as the text null through string concatenation.
     */
    @Override
    public String toString() {
        return "MqConsumerProperties(groupId=" + this.getGroupId() + ", accessKey=" + this.getAccessKey() + ", secretKey=" + this.getSecretKey() + ", consumeThreadNums=" + this.getConsumeThreadNums() + ", consumeTimeout=" + this.getConsumeTimeout() + ", nameServerAddress=" + this.getNameServerAddress() + ", mqInstanceId=" + this.getMqInstanceId() + ", maxCachedMessageAmount=" + this.getMaxCachedMessageAmount() + ", maxCachedMessageSizeInMiB=" + this.getMaxCachedMessageSizeInMiB() + ", messageModel=" + this.getMessageModel() + ", maxBatchMessageCount=" + this.getMaxBatchMessageCount() + ", consumeMessageBatchMaxSize=" + this.getConsumeMessageBatchMaxSize() + ", suspendTimeMillis=" + this.getSuspendTimeMillis() + ", maxReconsumeTimes=" + this.getMaxReconsumeTimes() + ")";
    }
}
