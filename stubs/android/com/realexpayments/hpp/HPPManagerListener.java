// Stand-in for the Realex (Global Payments) HPP SDK's listener, which is not served: the hosted
// payment page is the payment service's own and is not rebuilt here.
package com.realexpayments.hpp;

public interface HPPManagerListener<T> {

    void hppManagerCompletedWithResult(T t);

    void hppManagerFailedWithError(HPPError error);

    void hppManagerCancelled();
}
