// Stand-in for Huawei HMS push's RemoteMessage (the code only passes it on).
package com.huawei.hms.push;

public class RemoteMessage {
}
