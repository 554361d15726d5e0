/*
 * Builds one multipart/form-data POST from text fields and files, sends it asynchronously through
 * the shared OkHttp client, and reports either the parsed reply or an error message to a
 * BackendCallback. Subclasses steer the upload through three hooks: the file name and media type
 * each file part gets, and parseResponse, whose return value becomes the result and whose
 * exception becomes the error.
 */
package net.zalsarix.app;

import android.content.Context;

import com.google.common.collect.Multimap;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.zalsarix.app.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts form fields and files as one multipart/form-data request and hands the parsed reply to a
 * BackendCallback. Subclasses override the file name, media type and reply parsing steps.
 */
public class Backend {

    // one client for all backends, so connections and threads are shared
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Kept for subclasses; nothing in this class reads it.
     */
    protected final Context ctx;

    public Backend(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Returns at once, and the returned Call lets the caller cancel, which OkHttp reports through
     * onFailure. Text fields are added before file parts, so they come first in the body; with
     * several files, their order follows HashMap iteration and is not fixed.
     */
    public Call call(String url, final String logTag, Multimap<String, String> formData, HashMap<String, File> fileUploads, final BackendCallback cb) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (formData != null) {
            for (Map.Entry<String, String> field : formData.entries()) {
                body.addFormDataPart(field.getKey(), field.getValue());
            }
        }
        if (fileUploads != null) {
            for (Map.Entry<String, File> upload : fileUploads.entrySet()) {
                File file = upload.getValue();
                // OkHttp reads the file when it writes the request, not here, so the file has to
                // stay in place until the call ends.
                body.addFormDataPart(upload.getKey(), multipartFileName(file), RequestBody.create(file, MediaType.parse(multipartMediaType(file))));
            }
        }
        Log.v(logTag, "call: " + url);

        Call call = client.newCall(new Request.Builder().url(url).post(body.build()).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(logTag, "call, failed: " + e.getMessage());
                cb.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                Object result;
                try {
                    String reply = response.body().string();
                    // The body is read before the status is checked. A status outside 200-299,
                    // such as 500, becomes "HTTP 500" for onError, and so does any exception from
                    // parseResponse.
                    if (!response.isSuccessful()) {
                        throw new Exception("HTTP " + response.code());
                    }
                    result = parseResponse(reply);
                } catch (Exception e) {
                    Log.e(logTag, "call, error: " + e.getMessage());
                    cb.onError(e.getMessage());
                    return;
                } finally {
                    response.close();
                }
                Log.v(logTag, "call, result: " + result);
                cb.onResult(result);
            }
        });
        return call;
    }

    protected String multipartFileName(File file) {
        return file.getName();
    }

    protected String multipartMediaType(File file) {
        return "application/octet-stream";
    }

    protected Object parseResponse(String response) throws Exception {
        return response;
    }
}
