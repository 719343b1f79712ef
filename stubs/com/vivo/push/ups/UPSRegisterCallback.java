// Stand-in for vivo push's (unified push alliance) register callback.
package com.vivo.push.ups;

public interface UPSRegisterCallback {
    void onResult(TokenResult result);
}
