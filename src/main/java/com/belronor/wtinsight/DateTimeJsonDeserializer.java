/*
 * Gson deserializer that turns a JSON string into a Joda DateTime using Utils.tryToParseDateTime.
 * When parsing yields null it returns null instead of throwing, logging at info level for empty
 * text and as a warning otherwise.
 */
package com.belronor.wtinsight;

import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

class DateTimeJsonDeserializer implements JsonDeserializer<DateTime> {

    @Override
    public DateTime deserialize(JsonElement json, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {

        String text = json.getAsString();
        DateTime dateTime = Utils.tryToParseDateTime(text);
        // Returning null lets Gson leave the target field null instead of failing the whole parse.
        if (dateTime == null) {
            if (TextUtils.isEmpty(text)) {
                ALog.i.tagMsg(this, "Empty json date");
            } else {
                ALog.w.tagMsg(this, "Failed to parse json date=", text);
            }
        }

        return dateTime;
    }

}
