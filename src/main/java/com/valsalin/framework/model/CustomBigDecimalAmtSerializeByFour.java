/*
 * Jackson serializer that writes a BigDecimal as a JSON string with exactly four decimal places,
 * and writes an empty string for null.
 */
package com.valsalin.framework.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * @description: BigDecimal 序列化  保留四位小数
 */
public class CustomBigDecimalAmtSerializeByFour extends JsonSerializer<BigDecimal> {
    private DecimalFormat df = new DecimalFormat("0.0000");

    @Override
    public void serialize(BigDecimal bigDecimal, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        if(bigDecimal != null){
            // HALF_DOWN sends ties toward zero: 1.23455 becomes 1.2345 but 1.23456 becomes 1.2346;
            // the cloned format then pads, so 0.5 prints "0.5000".
            BigDecimal value = bigDecimal.setScale(4, BigDecimal.ROUND_HALF_DOWN);
            jsonGenerator.writeString(((DecimalFormat) df.clone()).format(value));
        }else{
            jsonGenerator.writeString("");
        }
    }
}
