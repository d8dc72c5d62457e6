/*
 * Carries error details in one of two shapes: a wrapped Exception, or a domain string with an
 * error code and a raw info map. Each constructor fills only its own fields and leaves the others
 * null.
 */
package com.gardaria.syncleosdk.utils;

import java.util.Map;

//class for error information
public class SyncleoError {
    public enum SyncleoErrorCode {
        SyncleoErrorCodeNotSupported,
        SyncleoErrorCodeUserNotAuthorized,
        SyncleoErrorCodeUserNotConfirmed,
        SyncleoErrorCodeUserMFARequired,
        SyncleoErrorCodeAWSError
    }

    public Exception exception;
    public String domain;
    public SyncleoErrorCode code;
    public Map userInfo;

    public SyncleoError(Exception error) {
        exception = error;
    }

    public SyncleoError(String domain, SyncleoErrorCode code, Map dictionary) {
        this.domain = domain;
        this.code = code;
        userInfo = dictionary;
    }
}
