// Stand-in for the Microsoft Speech SDK (client-sdk 1.43.0): the called members only; the work is done locally.
package com.microsoft.cognitiveservices.speech;

import org.json.JSONException;
import org.json.JSONObject;

public final class PronunciationAssessmentConfig {
    private final JSONObject json;

    private PronunciationAssessmentConfig(JSONObject json) {
        this.json = json;
    }

    public PronunciationAssessmentConfig(String referenceText, PronunciationAssessmentGradingSystem gradingSystem,
                                         PronunciationAssessmentGranularity granularity, boolean enableMiscue) {
        this(new JSONObject());
        put("referenceText", referenceText);
        put("gradingSystem", gradingSystem.name());
        put("granularity", granularity.name());
        put("enableMiscue", enableMiscue);
    }

    public static PronunciationAssessmentConfig fromJson(String json) {
        try {
            return new PronunciationAssessmentConfig(new JSONObject(json));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setPhonemeAlphabet(String alphabet) {
        put("phonemeAlphabet", alphabet);
    }

    public void enableProsodyAssessment() {
        put("enableProsodyAssessment", true);
    }

    public String toJson() {
        return json.toString();
    }

    public void applyTo(Recognizer recognizer) {
        // The recognizer keeps this same JSON object, so later setters here still change it; the
        // SDK copies the settings when applyTo runs.
        recognizer.assessment = json;
    }

    private void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
