// Replacement for the Azure Mobile Services Android client: the Azure client is not served by any
// registry and the app's own server (its custom APIs) can't be had, so this small client hands each
// call to the in-process server replacement in stubs/petserver instead of posting it over HTTP.
package com.microsoft.windowsazure.mobileservices;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

import petserver.Server;
import petserver.ServerException;

/**
 * Calls the server's custom APIs. Bodies and results travel as JSON made by Gson from the fields of
 * the app's classes; dates travel as UTC text in the server's format.
 */
public class MobileServiceClient {

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
                @Override
                public void write(JsonWriter out, Date value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                    } else {
                        out.value(Server.dateText(value.getTime()));
                    }
                }

                @Override
                public Date read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    if (in.peek() == JsonToken.NUMBER) {
                        return new Date(in.nextLong());
                    }
                    Long time = Server.parseDate(in.nextString());
                    return time == null ? null : new Date(time);
                }
            })
            .create();

    private final String mAppUrl;
    private final String mAppKey;
    private final Context mContext;

    public MobileServiceClient(String appUrl, String appKey, Context context) {
        mAppUrl = appUrl;
        mAppKey = appKey;
        mContext = context;
    }

    /**
     * Runs the server API {@code apiName} with {@code body} and hands its reply, turned into
     * {@code resultClass}, to {@code callback} on the main thread.
     */
    public <E> void invokeApi(String apiName, Object body, Class<E> resultClass,
                              final ApiOperationCallback<E> callback) {
        JsonElement request = body == null ? null : GSON.toJsonTree(body);
        E result = null;
        Exception exception = null;
        try {
            JsonElement reply = Server.get().call(apiName, request);
            result = GSON.fromJson(reply, resultClass);
        } catch (ServerException e) {
            exception = new Exception(e.getCode());
        }
        final E callbackResult = result;
        final Exception callbackException = exception;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(callbackResult, callbackException, null);
                }
            }
        });
    }
}
