/*
 * Process-wide language list for the picker. initialize must run before getInstance returns
 * anything but null. Loading parses each "language-COUNTRY" code from a string resource into a
 * Locale and stores the items after a leading automatic-detection item. It also records the
 * device's primary locale for sorting. Both getters copy that list and drop the stored auto item.
 * They can add a fresh one at the front: getSortedLanguages first orders the rest by display name,
 * while getLanguages keeps resource order.
 */
package com.multi.translator.utilitis;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.multi.translator.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class LanguageManager {

    /**
     * Null until initialize is called; calling initialize again replaces the instance and reloads
     * the list.
     */
    private static LanguageManager instance;
    private Locale currentLocale;
    private List<String> googleCodes = new ArrayList<>();
    private List<String> codes = new ArrayList<>();

    private List<LanguageItem> options = new ArrayList<>();


    private LanguageManager(Context context){
        loadLanguages(context);
    }

    public static LanguageManager getInstance(){
        return instance;
    }

    public static void initialize(Context context){
        instance = new LanguageManager(context);
    }

    private void loadLanguages(Context context){
        // Every entry except zh-CN and zh-TW must contain a '-', which parseLocale relies on.
        googleCodes = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.language_codes_google)));

        codes.addAll(googleCodes);

        /* Auto : add automatic first, so we can sort others independently */
        LanguageItem autoItem = new LanguageItem();
        // The auto entry always sits at index 0 of options, which is why both getters remove index
        // 0 before building their result.
        autoItem.auto = true;
        options.add(autoItem);

        for (int i = 0; i < codes.size(); i++) {
            String code = codes.get(i);

            Locale locale = parseLocale(code);

            LanguageItem item = new LanguageItem();
            item.auto = false;
            item.locale = locale;
            options.add(item);

        }

        // From API 24 the configuration holds a locale list, and its first entry is the user's
        // primary locale; older versions expose only the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            currentLocale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            currentLocale = context.getResources().getConfiguration().locale;
        }
        Log.d("TranslateCode", "initLanguage: CURRENT LOCAL " + currentLocale);

        getSortedLanguages(true);
    }

    /**
     * Splits at the first '-': "pt-BR" becomes Locale("pt", "BR"). The two Chinese codes map to
     * the built-in Locale constants instead. A code with no '-' makes substring(0, -1) throw
     * StringIndexOutOfBoundsException.
     */
    private Locale parseLocale(String codeOrLocale) {
        switch (codeOrLocale) {
            case "zh-CN":
                return Locale.SIMPLIFIED_CHINESE;
            case "zh-TW":
                return Locale.TRADITIONAL_CHINESE;
            default:
                String language = codeOrLocale.substring(0, codeOrLocale.indexOf('-'));
                String country = codeOrLocale.substring(codeOrLocale.indexOf('-') + 1, codeOrLocale.length());
                return new Locale(language, country);
        }
    }

    /**
     * Returns a new list on each call, so callers may change it without affecting options.
     */
    public List<LanguageItem> getSortedLanguages(boolean showAuto){
        List list = new ArrayList(options);
        list.remove(0);

        // Collator compares display names by the rules of the device locale, so accented and
        // non-Latin names sort as a native speaker expects. Collections.sort is stable, so items
        // with equal names keep their resource order.
        Collections.sort(list, new Comparator<LanguageItem>() {

            @Override
            public int compare(LanguageItem o1, LanguageItem o2) {
                return compareItems(o1, o2);
            }

            public int compareItems (LanguageItem o1, LanguageItem o2) {
                // The comparator runs only on non-auto items, since the auto item was removed
                // above, and every one of them has a non-null locale.
                return Collator.getInstance(currentLocale).compare(o1.locale.getDisplayLanguage(), o2.locale.getDisplayLanguage());
            }

        });

        if (showAuto) {
            // A new auto item is added instead of the stored one, so both getters start with an
            // auto entry only when showAuto is true.
            LanguageItem autoItem = new LanguageItem();
            autoItem.auto = true;
            list.add(0, autoItem);
        }

        for (int i = 0; i < list.size(); i++) {
            LanguageItem item = (LanguageItem) list.get(i);
            Locale locale = item.locale;
            boolean auto = item.auto;
        }

        return list;
    }


    /**
     * Same shape as getSortedLanguages but in resource order, with no sorting.
     */
    public List<LanguageItem> getLanguages(boolean showAuto){
        List list = new ArrayList(options);
        list.remove(0);

        if (showAuto) {
            LanguageItem autoItem = new LanguageItem();
            autoItem.auto = true;
            list.add(0, autoItem);
        }

        for (int i = 0; i < list.size(); i++) {
            LanguageItem item = (LanguageItem) list.get(i);
            Locale locale = item.locale;
            boolean auto = item.auto;
        }

        return list;
    }

}
