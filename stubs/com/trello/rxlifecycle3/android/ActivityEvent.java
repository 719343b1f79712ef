// Stand-in for rxlifecycle-android's ActivityEvent (rxlifecycle-android is an AAR): the called constants.
package com.trello.rxlifecycle3.android;

public enum ActivityEvent {
    CREATE,
    START,
    DESTROY
}
