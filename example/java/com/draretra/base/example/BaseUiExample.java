package com.draretra.base.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The base UI library at work under Robolectric: an activity with the frame layout's title bar, the empty and fail
 * layouts and a card; prints what each shows.
 */
public class BaseUiExample {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(BaseUiSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
