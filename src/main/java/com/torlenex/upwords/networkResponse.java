/*
 * Bundles the outcome of a network call: a success flag, the raw response text, the parsed success
 * or error JSON and any IOException, each stored as passed to the constructor.
 */
package com.torlenex.upwords;

import java.io.IOException;

import org.json.JSONObject;

// generic class to help handle network responses

class networkResponse {

    public boolean result;
    public JSONObject okJson;
    public JSONObject errorJson;
    public String rawResult;
    IOException ioException;

    public networkResponse(boolean result, String rawResult, JSONObject okJson, JSONObject errorJson, IOException ioException){
        this.result = result;
        this.rawResult = rawResult;
        this.okJson = okJson;
        this.errorJson = errorJson;
        this.ioException = ioException;
    }

}
