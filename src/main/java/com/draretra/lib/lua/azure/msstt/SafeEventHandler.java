/*
 * Wraps a speech SDK event handler so an exception thrown by the subclass's onHandlerEvent goes to
 * its onError instead of leaving onEvent.
 */
package com.draretra.lib.lua.azure.msstt;

import com.microsoft.cognitiveservices.speech.util.EventHandler;

public abstract class SafeEventHandler<T> implements EventHandler<T> {
    public abstract void onHandlerEvent(Object sender, T args);

    public abstract void onError(Exception exception);

    @Override
    public void onEvent(Object sender, T args) {
        try {
            onHandlerEvent(sender, args);
        } catch (Exception e) {
            onError(e);
        }
    }
}
