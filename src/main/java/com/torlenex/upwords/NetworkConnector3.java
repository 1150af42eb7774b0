/*
 * Fetches a URL with a GET through RestMonkey's shared client and hands the parsed outcome to a
 * RestMonkeyListener on the main thread. The callback reads the body as JSON and sorts it by its
 * top-level "ok" or "e" object. Network failures reach okHTTPComplete with the exception, while
 * unreadable or non-JSON bodies reach foundError.
 */
package com.torlenex.upwords;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class NetworkConnector3 { // runs an OkHttp request and reports the result on the main thread

    /**
     * Static and bound to the main looper, so results reach the listener on the UI thread even
     * though OkHttp runs its callbacks on its own threads.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private RestMonkey restMonkey = RestMonkey.getSingleton();

    public void run(String url, final RestMonkeyListener listener) throws Exception {


        // No method is set, so the request is a GET; a URL that OkHttp cannot parse makes url
        // throw here, before anything is sent.
        Request.Builder builder = new Request.Builder()
                .url(url);


        Request request = builder.build();

        restMonkey.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Transport failure: success is false, there is no text or JSON, and the
                        // IOException is passed on.
                        networkResponse result = new networkResponse(false, null, null, null, e);

                        listener.okHTTPComplete(result);

                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseText = null;

                JSONObject jsonResponse;
                JSONObject jsonE;
                IOException errorException = null;
                boolean success = false;


                try {

                    if (response.body() == null){
                        throw new IOException("Empty response body");
                    }

                    // string reads the whole body at once and can be called only once per
                    // response.
                    responseText = response.body().string();
                    JSONObject json = new JSONObject(responseText);

                    // The HTTP status is not checked, and "ok" wins over "e": {"ok":{}} gives
                    // success true, {"e":{}} gives success false with jsonE set, and {} gives
                    // success false with both null.
                    if (json.has("ok")) {
                        jsonResponse = json.getJSONObject("ok");
                        success = true;
                        jsonE = null;
                    }else if (json.has("e")) {
                        jsonE = json.getJSONObject("e");
                        jsonResponse = null;
                    }else{
                        jsonResponse = null;
                        jsonE = null;
                    }


                } catch (JSONException | IOException jsonException) {
                    // Also reached when "ok" or "e" is not an object, for example {"ok":1},
                    // because getJSONObject throws.
                    success = false;
                    errorException = jsonException instanceof IOException ? (IOException) jsonException
                            : new IOException(jsonException);
                    jsonResponse = null;
                    jsonE = null;
                }

                IOException finalErrorException = errorException;
                boolean finalSuccess = success;
                String finalResponseText = responseText;
                JSONObject finalJsonResponse = jsonResponse;
                JSONObject finalJsonE = jsonE;
                mainHandler.post(() -> {
                    // Any read or parse error reaches foundError with null instead of
                    // okHTTPComplete, and the exception itself is not passed on.
                    if (finalErrorException != null){
                        listener.foundError(null);
                    }else{
                        networkResponse result = new networkResponse(finalSuccess, finalResponseText, finalJsonResponse, finalJsonE,null);
                        listener.okHTTPComplete(result);
                    }

                });


            }
        });
    }


}
