/*
 * Turns a failed HTTP status and response body into a short message stored in mError and returned
 * by toString. A 404 becomes "Not found" and any status of 500 or more becomes "Server error". A
 * 401 starts from the raw body, which a recognised JSON error field can overwrite. For other
 * statuses the body is parsed: a JSON object yields its "errors" text, its first "email" entry, or
 * "Password " plus its first "password" entry, and anything unparsable yields "Unknown".
 */
package com.dorvira.android.model.io;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ServiceRequestException extends Exception {
    private String mError = null;

    ServiceRequestException(int status, String body) {
        super("Service request failed");
        if (status == 404) {
            mError = "Not found";
        } else {
            if (status == 401) {
                mError = body;
            }

            if (status >= 500) {
                mError = "Server error";
            } else {
                try {
                    // An array body is only walked to check that each element is an object. If
                    // every element is one, mError is left as it was. If any element is not, the
                    // resulting JSONException sends the text into the object parse below, which
                    // fails on array text and leads to "Unknown".
                    JSONArray errors = new JSONArray(body);
                    for (int i=0;i<errors.length();i++) {
                        errors.getJSONObject(i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    try {
                        JSONObject object = new JSONObject(body);
                        if (object.has("errors")) {
                            mError = object.getString("errors");
                        } else if (object.has("email")) {
                            JSONArray array = object.getJSONArray("email");
                            // For {"email":["is taken"]} the message is "is taken";
                            // {"password":["is too short"]} gives "Password is too short".
                            mError = array.getString(0);
                        } else if (object.has("password")) {
                            JSONArray array = object.getJSONArray("password");
                            mError = "Password " + array.getString(0);
                        } else if (mError == null) {
                            mError = "Unknown";
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        if (mError == null) {
                            mError = "Unknown";
                        }
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        // Returns mError, which stays null only for a JSON array body on a status other than 401.
        return mError;
    }
}
