// Stand-in for vivo push's action listener (the vivo SDK is a vendor download, not on Maven Central).
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
