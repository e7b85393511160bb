/*
 * Request subclass whose four constructors mirror Request's. After the super call, each one
 * switches off debug output and certificate trusting. Every request built from it gets these
 * settings, whichever overload is used.
 */
package com.inqbarna.citypass.controllers;

import android.util.Pair;

import com.inqbarna.datasource.Request;

import java.util.List;

public class MyDebugRequest extends Request {
    public MyDebugRequest(String patternUrl, List<Pair<String, Object>> parameters, RequestMethod requestMethod) {
        super(patternUrl, parameters, requestMethod);
        // Runs after the base constructor, so these values replace whatever the base set.
        setEnableDebug(false);
        setTrustCertificates(false);
    }

    public MyDebugRequest(String patternUrl, List<Pair<String, Object>> parameters, RequestMethod requestMethod, boolean forceNoCache) {
        super(patternUrl, parameters, requestMethod, forceNoCache);
        setEnableDebug(false);
        setTrustCertificates(false);
    }

    public MyDebugRequest(String patternUrl, List<Pair<String, Object>> parameters, RequestMethod requestMethod, List<Pair<String, String>> httpHeaderParameters) {
        super(patternUrl, parameters, requestMethod, httpHeaderParameters);
        setEnableDebug(false);
        setTrustCertificates(false);
    }

    public MyDebugRequest(String patternUrl, List<Pair<String, Object>> parameters, RequestMethod requestMethod, List<Pair<String, String>> httpHeaderParameters, boolean forceNoCache) {
        super(patternUrl, parameters, requestMethod, httpHeaderParameters, forceNoCache);
        setEnableDebug(false);
        setTrustCertificates(false);

    }
}
