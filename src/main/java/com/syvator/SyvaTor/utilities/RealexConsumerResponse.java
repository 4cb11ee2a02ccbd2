package com.syvator.SyvaTor.utilities;

/**
 * The Realex hosted payment page's answer, as the HPP manager hands it to TabsActivity.
 */
public class RealexConsumerResponse {

    public String result;
    public String message;
    public String orderId;
    public String pasRef;
    public String authCode;

    @Override
    public String toString() {
        // Lists every field for the log; a null field prints as "null".
        return "RealexConsumerResponse [result=" + result + ", message=" + message + ", orderId=" + orderId
                + ", pasRef=" + pasRef + ", authCode=" + authCode + "]";
    }
}
