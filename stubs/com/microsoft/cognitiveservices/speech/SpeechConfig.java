// Stand-in for the Microsoft Speech SDK (client-sdk 1.43.0): the called members only; the work is done locally.
package com.microsoft.cognitiveservices.speech;

public class SpeechConfig {
    final String token;
    final PropertyCollection properties = new PropertyCollection();
    private String speechRecognitionLanguage = "en-US";
    private String speechSynthesisVoiceName;
    private String speechSynthesisLanguage;
    private OutputFormat outputFormat = OutputFormat.Simple;

    private SpeechConfig(String token) {
        this.token = token;
    }

    /** The token is checked when a service call starts: an empty one ends in Canceled. */
    public static SpeechConfig fromAuthorizationToken(String authorizationToken, String region) {
        // The region is ignored here; the SDK uses it to choose the service endpoint.
        return new SpeechConfig(authorizationToken);
    }

    public String getSpeechRecognitionLanguage() {
        return speechRecognitionLanguage;
    }

    public void setSpeechRecognitionLanguage(String value) {
        speechRecognitionLanguage = value;
    }

    public String getSpeechSynthesisVoiceName() {
        return speechSynthesisVoiceName;
    }

    public void setSpeechSynthesisVoiceName(String value) {
        speechSynthesisVoiceName = value;
    }

    public String getSpeechSynthesisLanguage() {
        return speechSynthesisLanguage;
    }

    public void setSpeechSynthesisLanguage(String value) {
        speechSynthesisLanguage = value;
    }

    public OutputFormat getOutputFormat() {
        return outputFormat;
    }

    public void setOutputFormat(OutputFormat format) {
        outputFormat = format;
    }

    public void setProperty(PropertyId id, String value) {
        properties.setProperty(id, value);
    }

    /**
     * This and the next two methods do nothing here; in the SDK they set properties that change
     * the service's results.
     */
    public void setProfanity(ProfanityOption profanity) {
    }

    public void requestWordLevelTimestamps() {
    }

    public void enableDictation() {
    }

    public void close() {
    }
}
