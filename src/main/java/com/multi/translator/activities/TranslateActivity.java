/*
 * Drives the main translation screen: the user types or dictates text, taps the floating button,
 * and the text is sent as a GET request whose reply fills the result card. The source and target
 * language codes are read from AppUtils preferences on each request, and the labels showing them
 * are refreshed in onCreate and again in onResume. The floating button spins while a request is in
 * flight, and the Volley listeners stop it. A successful reply can also vibrate the device, update
 * the star icon from the favorites store, record history and count toward an interstitial ad.
 * Speech input and spoken output wrap the platform recognizer and the TextToSpeech engine, and
 * leaving the screen goes through AppController's ad callback before finishing.
 */
package com.multi.translator.activities;

import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.multi.translator.AppController;
import com.multi.translator.R;
import com.multi.translator.adapters.FavoritesHelper;
import com.multi.translator.c.CompletionCallback;
import com.multi.translator.utilitis.AppUtils;
import com.multi.translator.utilitis.Security;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class TranslateActivity extends AppCompatActivity {

    /**
     * Concatenated translation from the latest reply; reset at the start of every response before
     * the segments are appended.
     */
    String translatedText = "";
    /**
     * Same segments as translatedText, but each one is prefixed with a newline; it is rebuilt on
     * every response.
     */
    String translatedTextWithLines = "";
    Toolbar toolbar;
    String initialText = "";
    FloatingActionButton fab;
    ImageView speakButton, starButton, speakOutButton, clearSourceButton, clearTargetButton, sourceCopyButton, targetCopyButton;
    TextView sourceLanguageText, targetLanguageText;
    CardView resultCard;
    EditText inputText;
    TextView resultText;
    FavoritesHelper favoritesHelper;
    private TextToSpeech textToSpeech;
    /**
     * Request code for the speech recognizer; onActivityResult compares against the literal 100,
     * so the two must stay equal.
     */
    int speechRequestCode = 100;
    /**
     * Counts responses toward the ad trigger; it is reset to 0 once an ad is shown.
     */
    int retryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.translate_activity);

        // The init status is ignored; speakTranslation decides whether to speak from the result of
        // setLanguage instead.
        textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {

            }
        });
        favoritesHelper = new FavoritesHelper(this);
        initialText = getIntent().getStringExtra("text");
        fab = (FloatingActionButton) findViewById(R.id.fab);
        speakButton = (ImageView) findViewById(R.id.speak);
        starButton = (ImageView) findViewById(R.id.star);
        speakOutButton = (ImageView) findViewById(R.id.speak_out);
        clearSourceButton = (ImageView) findViewById(R.id.clear_source);
        clearTargetButton = (ImageView) findViewById(R.id.clear_target);
        sourceCopyButton = (ImageView) findViewById(R.id.source_copy);
        targetCopyButton = (ImageView) findViewById(R.id.target_copy);
        sourceLanguageText = (TextView) findViewById(R.id.source_lg);
        targetLanguageText = (TextView) findViewById(R.id.target_lg);
        // Locale is built straight from the stored code. For a code Java does not recognise,
        // getDisplayLanguage returns the code itself, which is how the stored value "auto" becomes
        // the "Auto Detect" label.
        Locale sloc = new Locale(AppUtils.getSourceLanguage(getApplicationContext()));
        Locale tloc = new Locale(AppUtils.getTargetLanguage(getApplicationContext()));
        if (sloc.getDisplayLanguage().equals("auto")) {
            sourceLanguageText.setText("Auto Detect");
        } else {
            sourceLanguageText.setText(sloc.getDisplayLanguage());
        }
        if (tloc.getDisplayLanguage().equals("auto")) {
            targetLanguageText.setText("Auto Detect");
        } else {
            targetLanguageText.setText(tloc.getDisplayLanguage());
        }

        toolbar = (Toolbar) findViewById(R.id.tranToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        // Must run before the FROM check below, which writes into inputText and resultText.
        bindViews();

        // The launching intent must carry a FROM extra. When it is "WORD", the passed languages
        // are saved as the new preferences and both text fields are prefilled, overwriting the
        // initial text set by bindViews.
        if (getIntent().getStringExtra("FROM").equals("WORD")) {
            AppUtils.saveSourceLanguage(this, getIntent().getStringExtra("SOURCE"));
            AppUtils.saveTargetLanguage(this, getIntent().getStringExtra("TARGET"));
            inputText.setText(getIntent().getStringExtra("TEXT"));
            resultText.setText(getIntent().getStringExtra("TRANSLATED"));
        }
        // One full turn every 500 ms, repeated forever around the button's centre; the response
        // and error listeners stop it with clearAnimation.
        RotateAnimation rotateY = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        rotateY.setInterpolator(new LinearInterpolator());
        rotateY.setDuration(500);
        rotateY.setRepeatCount(Animation.INFINITE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickSubmit(view);
                // The animation starts after the request is queued; Volley delivers replies later,
                // so the spin is always visible at least briefly.
                fab.startAnimation(rotateY);
            }
        });


        findViewById(R.id.source).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TranslateActivity.this, LanguageActivity.class);
                intent.putExtra("FROM", "SOURCE");
                startActivity(intent);
            }
        });

        findViewById(R.id.target).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TranslateActivity.this, LanguageActivity.class);
                intent.putExtra("FROM", "TARGET");
                startActivity(intent);
            }
        });
        speakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Free-form dictation in the device's default locale, not the chosen source
                // language; the first result comes back through onActivityResult.
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());

                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speak_now));

                // Devices without a recognizer throw here, and the user gets a toast instead of a
                // crash.
                try {
                    startActivityForResult(intent, speechRequestCode);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), R.string.language_not_supported, Toast.LENGTH_SHORT).show();
                }
            }
        });

        starButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bookmark state is looked up by the translated text. Adding stores both texts
                // with both language codes, while removal passes the source text to
                // deleteBookmark.
                Boolean isStar = favoritesHelper.isBookmarked(resultText.getText().toString());
                if (!isStar) {
                    starButton.setImageResource(R.drawable.ic_star_black_24dp);
                    favoritesHelper.addBookmark(inputText.getText().toString(), resultText.getText().toString(), AppUtils.getSourceLanguage(getApplicationContext()), AppUtils.getTargetLanguage(getApplicationContext()));
                } else {
                    starButton.setImageResource(R.drawable.ic_star_border_black_24dp);
                    favoritesHelper.deleteBookmark(inputText.getText().toString());
                }
            }
        });


        speakOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                speakTranslation();
            }
        });

        clearTargetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resultText.setText("");
            }
        });

        clearSourceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputText.setText("");
            }
        });

        sourceCopyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the older text-only ClipboardManager.setText; the target copy button below
                // does the same with the result text.
                ClipboardManager clipboard =
                        (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(inputText.getText().toString());
                Toast copied = Toast.makeText(getApplicationContext(), R.string.copied, Toast.LENGTH_SHORT);
                copied.show();
            }
        });

        targetCopyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard =
                        (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(resultText.getText().toString());
                Toast copied = Toast.makeText(getApplicationContext(), R.string.copied, Toast.LENGTH_SHORT);
                copied.show();
            }
        });
    }

    /**
     * Speaks in the current target language. When the engine reports missing data or an
     * unsupported language, it shows a toast instead of speaking; any other result flushes the
     * queue and speaks the result text.
     */
    private void speakTranslation() {
        Locale loc = new Locale(AppUtils.getTargetLanguage(getApplicationContext()));
        int result = textToSpeech.setLanguage(loc);
        if (result != TextToSpeech.LANG_MISSING_DATA
                && result != TextToSpeech.LANG_NOT_SUPPORTED) {
            speakOutButton.setEnabled(true);
            String hello = resultText.getText().toString();
            textToSpeech.speak(hello, TextToSpeech.QUEUE_FLUSH, null);
        } else {
            Toast.makeText(this, R.string.language_not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks up the input and result views and seeds the input with the "text" extra read in
     * onCreate.
     */
    private void bindViews() {
        resultCard = (CardView) findViewById(R.id.resultCard);
        inputText = (EditText) findViewById(R.id.et_target);
        resultText = (TextView) findViewById(R.id.tv_result);
        inputText.setText(initialText);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home runs onBackPressed, which shows an ad before finishing. Returning true for every
        // item means no menu item reaches the default handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            supportFinishAfterTransition();
        }
        return true;
    }

    /**
     * Reads the current languages at tap time, so changes made in LanguageActivity apply to the
     * next request without recreating the screen.
     */
    public void clickSubmit(View v) {
        String inputString = inputText.getText().toString();
        requestTranslation(AppUtils.getSourceLanguage(getApplicationContext()), AppUtils.getTargetLanguage(getApplicationContext()), inputString);
    }

    /**
     * Builds the URL from a decrypted prefix from AppController.configSecondary. The source code
     * is appended directly to that prefix, followed by fixed UTF-8 and dt=t parameters, the target
     * code and the URI-encoded query.
     */
    public void requestTranslation(final String sourceLang, final String targetLang, final String query) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, Security.getInstance().decrypt(AppController.configSecondary) + sourceLang +
                "&ie=UTF-8&oe=UTF-8&tl=" + targetLang + "&dt=t&q=" + Uri.encode(query),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Every third response triggers the ad
                        retryCount++;
                        // The counter increases before the reply is checked, so "Something went
                        // wrong!" replies count toward the ad just like successful ones.
                        if (retryCount > 2) {
                            AppController.showAd();
                            retryCount = 0;
                        }
                        translatedText = "";
                        translatedTextWithLines = "";
                        // The keyboard is hidden and the card is shown before parsing, so they
                        // change even when the reply turns out to be an error.
                        AppUtils.hideKeyboard(TranslateActivity.this);
                        resultCard.setVisibility(View.VISIBLE);
                        try {
                            // The server can answer with this plain string instead of JSON, and it
                            // is treated as a failure without parsing.
                            if (response.equals("Something went wrong!")) {
                                fab.clearAnimation();
                                Toast.makeText(TranslateActivity.this, "Something went wrong! Please Try Again", Toast.LENGTH_SHORT).show();
                            } else {
                                // The reply's first element is the list of segments. For example,
                                // [[["Hola ","Hello "],["mundo","world"]]] gives two segments, and
                                // translatedText becomes "Hola mundo".
                                JSONArray jsonArray = new JSONArray(response).getJSONArray(0);
                                jsonArray.getJSONArray(0);

                                Log.e("TranslateActivity", "onResponse: " + jsonArray.length());
                                // Each entry holds one translated segment at index 0
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONArray jsonArray1 = jsonArray.getJSONArray(i);
                                    translatedText = translatedText + jsonArray1.getString(0);
                                    translatedTextWithLines = translatedTextWithLines + "\n" + jsonArray1.getString(0);
                                }
                                new String(translatedText.getBytes("ISO-8859-1"), "UTF-8");
                                resultText.setText(translatedText);
                                fab.clearAnimation();
                                // Vibration and history are each gated by a user preference read
                                // at reply time.
                                if (AppUtils.isVibrateEnabled(getApplicationContext())) {
                                    AppUtils.vibrateDevice(TranslateActivity.this);
                                }
                                // A new result is starred only when favorites already hold it.
                                starButton.setImageResource(favoritesHelper.isBookmarked(translatedText) ? R.drawable.ic_star_black_24dp : R.drawable.ic_star_border_black_24dp);
                                if (AppUtils.isHistoryEnabled(getApplicationContext())) {
                                    // History records the query exactly as sent, together with the
                                    // languages as stored at reply time.
                                    favoritesHelper.addHistory(query, translatedText, AppUtils.getSourceLanguage(getApplicationContext()), AppUtils.getTargetLanguage(getApplicationContext()));
                                }
                            }

                        } catch (JSONException e) {
                            // On a parse failure the spinner animation is cleared and a message is
                            // shown.
                            e.printStackTrace();
                            fab.clearAnimation();
                            Toast.makeText(TranslateActivity.this, "Something went wrong! Please Try Again", Toast.LENGTH_SHORT).show();

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError e){
                // Network errors are logged, the fab stops rotating and a message is shown. The
                // result card stays as it was.
                Log.e("TranslateActivity", "onErrorResponse: "+e);
                e.printStackTrace();
                fab.clearAnimation();
                Toast.makeText(TranslateActivity.this, "Something went wrong! Please Try Again", Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("User-agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; WOW64; Trident/5.0)");
                return parameters;
            }
        };
        // Volley sends the request asynchronously and runs the listeners above on the main thread.
        AppController.

                getInstance()

                .

                        addToRequestQueue(stringRequest);
    }


    @Override
    protected void onResume() {
        super.onResume();
        Locale sloc = new Locale(AppUtils.getSourceLanguage(getApplicationContext()));
        Locale tloc = new Locale(AppUtils.getTargetLanguage(getApplicationContext()));
        if (sloc.getDisplayLanguage().equals("auto")) {
            sourceLanguageText.setText("Auto Detect");
        } else {
            sourceLanguageText.setText(sloc.getDisplayLanguage());
        }
        if (tloc.getDisplayLanguage().equals("auto")) {
            targetLanguageText.setText("Auto Detect");
        } else {
            targetLanguageText.setText(tloc.getDisplayLanguage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the speech request is handled. A cancelled or empty result leaves the input
        // untouched; otherwise the top recognition hypothesis replaces it.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK && null != data) {
                ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                inputText.setText(result.get(0));
            }
        }

    }

    @Override
    public void onDestroy() {
        // Stops any speech in progress and releases the engine created in onCreate.
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        AppController.showAdThen(new CompletionCallback() {
            @Override
            public void onComplete() {
                AppController.loadAd();
                finish();
            }
        });
    }
}
