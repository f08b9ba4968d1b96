/*
 * Turns a message body into bytes with standard Java serialization and back; the object and
 * everything it references must be Serializable, or writeObject throws NotSerializableException.
 */
package com.valsalin.framework.mq.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * MQ消息体转换工具类（Java序列化）
 */
public class MsgConvertUtil {

    /**
     * 对象序列化
     */
    public static byte[] objectSerialize(Object object) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The object stream is closed, flushing its buffered block data, before toByteArray runs;
        // reading the bytes inside the try could give an incomplete array.
        try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream)) {
            objectOutputStream.writeObject(object);
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * 对象反序列化
     */
    public static Object objectDeserialize(byte[] bytes) throws IOException, ClassNotFoundException {
        try (ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            // Rebuilds whatever class the bytes name, so the caller must cast the result and that
            // class must be on the classpath, otherwise ClassNotFoundException is thrown.
            return objectInputStream.readObject();
        }
    }
}
