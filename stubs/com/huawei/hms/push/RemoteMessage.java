// Stand-in for Huawei HMS push's RemoteMessage: the message's data.
package com.huawei.hms.push;

import android.os.Bundle;

public class RemoteMessage {
    private final Bundle data;

    public RemoteMessage(Bundle data) {
        this.data = data == null ? new Bundle() : data;
    }

    public String getData() {
        return data.getString("data");
    }
}
