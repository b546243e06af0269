/*
 * Gson adapter for Date that reads strings with Gson's ISO8601Utils and writes dates as ISO-8601
 * in UTC with milliseconds.
 */
package com.torsatia.android.findsterduo.network.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.internal.bind.util.ISO8601Utils;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

/**
 * Reads ISO-8601 dates (fraction and offset optional) and plain yyyy-MM-dd; writes ISO-8601 UTC.
 */
public class DateTypeDeserializer implements JsonDeserializer<Date>, JsonSerializer<Date> {

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String value = json.getAsString();
        // An empty string gives null instead of a parse error.
        if (value.isEmpty()) {
            return null;
        }
        // A date-time with no zone after the T gets a Z appended, so it is read as UTC. For
        // example, 2020-05-01T10:00:00 becomes 2020-05-01T10:00:00Z, while
        // 2020-05-01T10:00:00+02:00 is left as it is. A plain date has no T and passes through
        // unchanged.
        int timeStart = value.indexOf('T');
        if (timeStart >= 0 && value.indexOf('Z', timeStart) < 0
                && value.indexOf('+', timeStart) < 0 && value.indexOf('-', timeStart) < 0) {
            value = value + "Z";
        }
        try {
            return ISO8601Utils.parse(value, new ParsePosition(0));
        } catch (ParseException e) {
            // Parse failures are rethrown as JsonParseException, the exception type Gson expects
            // from a deserializer.
            throw new JsonParseException(e);
        }
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(ISO8601Utils.format(src, true));
    }
}
