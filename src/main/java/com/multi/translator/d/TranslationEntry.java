/*
 * Plain mutable holder for one translation: the source text, the translated text, the source and
 * target language values, and a free-form extra string. Every field has a getter and setter with
 * no checks, so each field is null until it is set.
 */
package com.multi.translator.d;

public class TranslationEntry {

    String sourceText;

    String translatedText;

    String sourceLang;

    String targetLang;

    String extra;

    public String getSourceText() { return this.sourceText; }

    public void setSourceText(String src) { this.sourceText = src; }

    public String getTranslatedText() {
        return translatedText;
    }

    public void setTranslatedText(String translatedText) {
        this.translatedText = translatedText;
    }

    public String getSourceLang() {
        return sourceLang;
    }

    public void setSourceLang(String sourceLang) { this.sourceLang = sourceLang; }

    public String getTargetLang() {
        return targetLang;
    }

    public void setTargetLang(String targetLang) {
        this.targetLang = targetLang;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
