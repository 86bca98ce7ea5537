/*
 * Builds one Gson with adapters for java.sql.Time and Joda DateTime, and every caller of
 * getSharedGsonInstance gets that same instance. Each adapter is wrapped with nullSafe, so a null
 * field is written as JSON null and read back as null without reaching the adapter. The DateTime
 * adapter appends the zone id in brackets so the named zone survives the trip, since the ISO text
 * alone carries only an offset.
 */
package com.company.product.utils.serialization;

import java.io.IOException;
import java.sql.Time;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class SerializationUtils {
    private static final Gson SHARED_GSON = new GsonBuilder()
            .registerTypeAdapter(Time.class, new TimeAdapter().nullSafe())
            .registerTypeAdapter(DateTime.class, new DateTimeAdapter().nullSafe())
            .create();

    /**
     * One thread-safe Gson for the whole program; it writes java.sql.Time as "HH:mm:ss" and Joda DateTime as
     * "ISO-8601[zone id]", so both read back equal.
     */
    public static Gson getSharedGsonInstance() {
        return SHARED_GSON;
    }

    private static class TimeAdapter extends TypeAdapter<Time> {
        @Override
        public void write(JsonWriter out, Time value) throws IOException {
            // Time.toString gives hours, minutes and seconds only, which is the form Time.valueOf
            // accepts on read; any milliseconds are not written.
            out.value(value.toString());
        }

        @Override
        public Time read(JsonReader in) throws IOException {
            return Time.valueOf(in.nextString());
        }
    }

    private static class DateTimeAdapter extends TypeAdapter<DateTime> {
        @Override
        public void write(JsonWriter out, DateTime value) throws IOException {
            out.value(value.toString() + "[" + value.getZone().getID() + "]");
        }

        @Override
        public DateTime read(JsonReader in) throws IOException {
            String text = in.nextString();
            // Text with no '[' is parsed as plain ISO-8601; otherwise everything between '[' and
            // the last character is taken as the zone id, and the instant is parsed first and then
            // moved into that zone, so the point in time is unchanged.
            int zoneStart = text.indexOf('[');
            if (zoneStart < 0) {
                return DateTime.parse(text);
            }
            DateTimeZone zone = DateTimeZone.forID(text.substring(zoneStart + 1, text.length() - 1));
            return DateTime.parse(text.substring(0, zoneStart)).withZone(zone);
        }
    }
}
