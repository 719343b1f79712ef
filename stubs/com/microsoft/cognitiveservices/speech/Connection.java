// Stand-in for the Microsoft Speech SDK (client-sdk 1.43.0): the called members only; the work is done locally.
package com.microsoft.cognitiveservices.speech;

import org.json.JSONException;
import org.json.JSONObject;

public final class Connection {
    private final Recognizer recognizer;

    private Connection(Recognizer recognizer) {
        this.recognizer = recognizer;
    }

    public static Connection fromRecognizer(Recognizer recognizer) {
        return new Connection(recognizer);
    }

    /** A speech.context phraseDetection with enrichment.pronunciationAssessment turns the assessment on. */
    public void setMessageProperty(String path, String propertyName, String propertyValue) {
        if (!"speech.context".equals(path) || !"phraseDetection".equals(propertyName)) return;
        try {
            JSONObject enrichment = new JSONObject(propertyValue).optJSONObject("enrichment");
            JSONObject params = enrichment == null ? null : enrichment.optJSONObject("pronunciationAssessment");
            if (params != null) recognizer.assessment = params;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
