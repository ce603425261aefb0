/*
 * One language-picker entry: either the automatic-detection placeholder (auto true, locale left
 * null) or a concrete Locale.
 */
package com.multi.translator.utilitis;

import java.util.Locale;

public class LanguageItem {

    public boolean auto;
    public Locale locale;

}
