// Stand-in for the Microsoft Speech SDK (client-sdk 1.43.0): the called members only; the work is done locally.
package com.microsoft.cognitiveservices.speech;

import java.util.List;

public final class AutoDetectSourceLanguageConfig {
    final List<String> languages;

    private AutoDetectSourceLanguageConfig(List<String> languages) {
        this.languages = languages;
    }

    public static AutoDetectSourceLanguageConfig fromOpenRange() {
        return new AutoDetectSourceLanguageConfig(null);
    }

    public static AutoDetectSourceLanguageConfig fromLanguages(List<String> languages) {
        return new AutoDetectSourceLanguageConfig(languages);
    }
}
