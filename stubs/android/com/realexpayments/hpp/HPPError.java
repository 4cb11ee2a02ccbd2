// Stand-in for the Realex HPP SDK's error (see HPPManagerListener.java).
package com.realexpayments.hpp;

public class HPPError extends Exception {

    public HPPError(String message, Throwable cause) {
        super(message, cause);
    }
}
