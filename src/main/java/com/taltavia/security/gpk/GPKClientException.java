package com.taltavia.security.gpk;

/**
 * Error reported by the provider-ftc library or the server behind it; the message carries its
 * error code.
 */
public class GPKClientException extends Exception {

        public GPKClientException(String message, int errorCode) {
                super(message + " [errCode=" + errorCode + "]");
        }
}
