// Stand-in for vivo push's (unified push alliance) turn on/off callback.
package com.vivo.push.ups;

public interface UPSTurnCallback {
    void onResult(CodeResult result);
}
