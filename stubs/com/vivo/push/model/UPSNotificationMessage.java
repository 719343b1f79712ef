// Stand-in for vivo push's notification message (the code only passes it on).
package com.vivo.push.model;

public class UPSNotificationMessage {
}
