// Stand-in for the Microsoft Speech SDK (client-sdk 1.43.0): the called members only; the work is done locally.
package com.microsoft.cognitiveservices.speech;

import org.json.JSONArray;
import org.json.JSONObject;

/** The scores of the detailed JSON result's best entry (0 where the result has none). */
public final class PronunciationAssessmentResult {
    private final JSONObject scores;

    private PronunciationAssessmentResult(JSONObject scores) {
        this.scores = scores;
    }

    public static PronunciationAssessmentResult fromResult(RecognitionResult result) {
        JSONObject scores = null;
        try {
            JSONArray nBest = new JSONObject(result.getProperties().getProperty(PropertyId.SpeechServiceResponse_JsonResult)).optJSONArray("NBest");
            if (nBest != null && nBest.length() > 0) scores = nBest.getJSONObject(0).optJSONObject("PronunciationAssessment");
        } catch (Exception ignored) {
        }
        return new PronunciationAssessmentResult(scores == null ? new JSONObject() : scores);
    }

    public Double getAccuracyScore() {
        return scores.optDouble("AccuracyScore", 0);
    }

    public Double getPronunciationScore() {
        return scores.optDouble("PronScore", 0);
    }

    public Double getCompletenessScore() {
        return scores.optDouble("CompletenessScore", 0);
    }

    public Double getFluencyScore() {
        return scores.optDouble("FluencyScore", 0);
    }
}
