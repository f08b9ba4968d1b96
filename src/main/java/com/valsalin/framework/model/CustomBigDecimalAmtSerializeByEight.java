/*
 * Jackson serializer that writes a BigDecimal as a JSON string with exactly eight decimal places,
 * rounding ties toward zero, and writes an empty string in place of null.
 */
package com.valsalin.framework.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * @description: BigDecimal 序列化  保留8位小数
 */
public class CustomBigDecimalAmtSerializeByEight extends JsonSerializer<BigDecimal> {
    private DecimalFormat df = new DecimalFormat("0.00000000");

    @Override
    public void serialize(BigDecimal bigDecimal, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        if(bigDecimal != null){
            BigDecimal value = bigDecimal.setScale(8, BigDecimal.ROUND_HALF_DOWN);
            // DecimalFormat is not thread-safe, so each call formats with a clone of the shared
            // instance; the pattern pads with zeros, e.g. 0.1 becomes "0.10000000".
            jsonGenerator.writeString(((DecimalFormat) df.clone()).format(value));
        }else{
            jsonGenerator.writeString("");
        }
    }
}
