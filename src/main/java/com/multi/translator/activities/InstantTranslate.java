/*
 * Translates typed text with one HTTP GET per tap on send and shows the result in a card. The URL
 * is built from a decrypted base string, the stored source and target language codes, and the
 * URL-encoded text. The request is queued on AppController's Volley queue, and the nested JSON
 * array response is joined into resultText. Both language labels are re-read from AppUtils in
 * onCreate and on every resume, so a language picked in LanguageActivity (opened with a FROM extra
 * of SOURCE or TARGET) shows up on return. The star toggles a bookmark in FavoritesHelper,
 * successful translations can be added to history, and the banner ad follows the activity's pause,
 * resume and destroy.
 */
package com.multi.translator.activities;

import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.multi.translator.AppController;
import com.multi.translator.R;
import com.multi.translator.adapters.FavoritesHelper;
import com.multi.translator.utilitis.AppUtils;
import com.multi.translator.utilitis.Security;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class InstantTranslate extends AppCompatActivity
{
    /**
     * Created in onCreate, used by speakResult and shut down in onDestroy.
     */
    private TextToSpeech tts;
    private AdView mAdView;

    EditText sourceText;
    ImageView starButton;
    ImageView speakButton;
    ImageView clearButton;
    TextView resultText;
    ImageView copyButton;
    ImageView sendButton;

    TextView sourceLangLabel,targetLangLabel;
    Toolbar toolbar;

    FavoritesHelper dbHelper;
    CardView resultCard;
    /**
     * Both are reset at the start of each response and then built up with +=; translatedText joins
     * segments with nothing between them, while translatedLines puts a newline before each one.
     */
    String translatedText = "";
    String translatedLines = "";

    String extraText= "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instant);

        dbHelper = new FavoritesHelper(this);

        // The spinner starts hidden, is shown when send is tapped, and is hidden again only after
        // a response arrives.
        findViewById(R.id.progressBar).setVisibility(View.GONE);

        sourceText = (EditText)findViewById(R.id.source_et);

        mAdView =(AdView) findViewById(R.id.adView);

        resultCard = (CardView) findViewById(R.id.resultCard);
        // Hidden until a response arrives, and again whenever send or clear is tapped.
        resultCard.setVisibility(View.GONE);

        resultText = (TextView)findViewById(R.id.result_tv);
        starButton = (ImageView)findViewById(R.id.star);
        speakButton = (ImageView)findViewById(R.id.speak_out);
        clearButton =(ImageView) findViewById(R.id.clear_target);
        copyButton =(ImageView) findViewById(R.id.target_copy);
        starButton = (ImageView)findViewById(R.id.star);
        sendButton =(ImageView) findViewById(R.id.send);

        toolbar =(Toolbar)findViewById(R.id.tranToolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);


        // Builds a banner ad request; a load failure is only logged with its error code.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(int i)
            {
                super.onAdFailedToLoad(i);
                Log.e("TAG", "onAdFailedToLoad: " + i );
            }
        });

        //default languages and TTS
         sourceLangLabel = (TextView)findViewById(R.id.source_lg);
         targetLangLabel =(TextView)findViewById(R.id.target_lg);

         // Each Locale is built from a stored language code. For a code with no known display
         // name, getDisplayLanguage returns the code itself, so a stored "auto" reaches the Auto
         // Detect branch.
         Locale localS = new Locale(AppUtils.getSourceLanguage(getApplicationContext()));
        Locale localT = new Locale(AppUtils.getTargetLanguage(getApplicationContext()));

        if(localS.getDisplayLanguage().equals("auto"))
        {
            sourceLangLabel.setText("Auto Detect");
        }else
        {
            sourceLangLabel.setText(localS.getDisplayLanguage());
        }


        if(localT.getDisplayLanguage().equals("auto"))
        {
            targetLangLabel.setText("Auto Detect");
        }else
        {
            targetLangLabel.setText(localT.getDisplayLanguage());
        }

        //TTS
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener()
        {

            // The init status is never checked.
            @Override
            public void onInit(int status)
            {
                /* ignore status */

            }
        });

        // A bookmark is looked up by its translated text. If the result is not bookmarked yet, it
        // is stored with the source text and the stored language codes, and the filled star is
        // shown. Otherwise it is deleted by source text and the outline star returns. The icon
        // changes before the database call.
        starButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //to check the text is in favorites list
                boolean isBookMarked = dbHelper.isBookmarked(resultText.getText().toString());

                if (!isBookMarked) {
                    //not bookmarked yet, push into database
                    starButton.setImageResource(R.drawable.ic_star_black_24dp);


                    //adding into favorites database
                    dbHelper.addBookmark(sourceText.getText().toString(), resultText.getText().toString(), AppUtils.getSourceLanguage(getApplicationContext()), AppUtils.getTargetLanguage(getApplicationContext()));


                } else {
                    //already bookmarked, delete from database
                    starButton.setImageResource(R.drawable.ic_star_border_black_24dp);
                    dbHelper.deleteBookmark(sourceText.getText().toString());


                }
            }
        });

        speakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speakResult();


            }
        });

        // Empties both text fields and hides the result card without sending any request.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultText.setText("");
                sourceText.setText("");
                resultCard.setVisibility(View.GONE);

            }
        });

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies whatever resultText currently shows, even if it is empty, and confirms
                // with a toast.
                ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                clipboard.setText(""+resultText.getText().toString());
                Toast.makeText(getApplicationContext(),"Copied!!",Toast.LENGTH_SHORT).show();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // translate only queues the request. Volley delivers the response later on the
                // main thread, so the spinner and hidden card set here are in place before the
                // response listener runs.
                translate();
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                resultCard.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.source).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // No result comes back through the intent; onResume re-reads both labels from
                // AppUtils, so any language stored there while the picker was open shows up on
                // return.
                Intent i = new Intent(InstantTranslate.this,LanguageActivity.class);
                i.putExtra("FROM","SOURCE");
                startActivity(i);
            }
        });
        findViewById(R.id.target).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Intent i = new Intent(InstantTranslate.this,LanguageActivity.class);
                i.putExtra("FROM","TARGET");
                startActivity(i);
            }
        });


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        int id = item.getItemId();


        switch (id)
        {
            case android.R.id.home:
                // The up arrow closes the screen directly, without the ad step that
                // HistoryActivity runs on back.
                finish();
                break;

        }


        return super.onOptionsItemSelected(item);
    }



    @Override
    protected void onPause()
    {
        super.onPause();
        // Each ad lifecycle call is guarded by a null check on the ad view.
        if (mAdView != null)
        {
            mAdView.pause();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (mAdView != null)
        {
            mAdView.destroy();
        }
        if (tts != null)
        {
            tts.shutdown();
        }
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        if (mAdView != null)
        {
            mAdView.resume();
        }

        // Uses the same label logic as onCreate, so both labels are refreshed every time the
        // screen becomes visible.
        Locale localS = new Locale(AppUtils.getSourceLanguage(getApplicationContext()));
        Locale localT = new Locale(AppUtils.getTargetLanguage(getApplicationContext()));
        if(localS.getDisplayLanguage().equals("auto"))
        {
            sourceLangLabel.setText("Auto Detect");
        }else
        {
            sourceLangLabel.setText(localS.getDisplayLanguage());
        }


        if(localT.getDisplayLanguage().equals("auto"))
        {
            targetLangLabel.setText("Auto Detect");
        }else
        {
            targetLangLabel.setText(localT.getDisplayLanguage());
        }



    }
    /**
     * Speaking the translated text
     */
    private void speakResult()
    {
        // The toast appears before setLanguage is tried, so it shows even when the language turns
        // out to be unsupported.
        Toast.makeText(this, "Loading Pronunciation..", Toast.LENGTH_SHORT).show();
        Locale locale = new Locale(AppUtils.getTargetLanguage(getApplicationContext()));
        // The target code comes from AppUtils, not from the label text. If the language is missing
        // data or unsupported, only a toast is shown. Otherwise QUEUE_FLUSH drops any speech that
        // is still playing and speaks the current result text.
        int result = tts.setLanguage(locale);

        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
        {
            Toast.makeText(this, "This Language is not supported", Toast.LENGTH_SHORT).show();

        } else
        {
            speakButton.setEnabled(true);
            String finalResult = resultText.getText().toString();
            tts.speak(finalResult, TextToSpeech.QUEUE_FLUSH, null);
        }
    }
    /**
     * Prepare for translation by fetching data from ui elements and call translate method
     */
    public void translate() {
        // The text is read when send is tapped, and both languages come from stored settings.
        String text = sourceText.getText().toString();
        requestTranslation(AppUtils.getSourceLanguage(getApplicationContext()), AppUtils.getTargetLanguage(getApplicationContext()), text);
    }

    /**
     * request the translation service for the text in the source for the target language
     *
     * @param sourceLang language code of the text
     * @param targetLang language code to translate into
     * @param text text to translate
     */
    public void requestTranslation(String sourceLang, String targetLang, final String text)
    {
        String finalUrl ="";
        // The decrypted base is placed directly in front of sourceLang, so it has to end with the
        // parameter that takes the source code; after it come fixed UTF-8 encoding parameters, tl
        // with the target code, dt=t, and q with the encoded text. For example, the text "hi
        // there" becomes q=hi%20there.
        finalUrl= finalUrl + Security.getInstance().decrypt(AppController.configSecondary)+ sourceLang + "&ie=UTF-8&oe=UTF-8&tl=" + targetLang + "&dt=t&q=" + Uri.encode(text);

        StringRequest sr = new StringRequest(Request.Method.GET, finalUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response)
            {

                //clear old values
                translatedText = "";
                translatedLines = "";
                // The card is shown before any parsing; when the JSON below fails it is hidden
                // again, so resultText's old value is not shown.
                AppUtils.hideKeyboard(InstantTranslate.this);
                resultCard.setVisibility(View.VISIBLE);


                try {
                    // Expected shape: outer array, then a list of segments at index 0, each
                    // segment an array whose element 0 is the translated piece. For example,
                    // [[["Hola ","Hello "],["mundo","world"]]] gives translatedText "Hola mundo"
                    // and translatedLines "\nHola \nmundo".
                    JSONArray jsonArray1 = new JSONArray(response);

                    JSONArray jsonArray2 = jsonArray1.getJSONArray(0);

                    // Reading index 0 first means an empty segment list throws JSONException
                    // before the loop runs.
                    JSONArray jsonArray3 = jsonArray2.getJSONArray(0);

                    for (int i = 0; i < jsonArray2.length(); i++) {

                        jsonArray3 = jsonArray2.getJSONArray(i);

                        translatedText += jsonArray3.getString(0);

                        translatedLines += "\n" + jsonArray3.getString(0);
                    }

                    new String(translatedText.getBytes("ISO-8859-1"), "UTF-8");


                        // resultText is updated only when parsing succeeds; on a JSON error or a
                        // network error the spinner is hidden and a message is shown.
                        resultText.setText(translatedText);


                    // hiding progress bar on finished request
                    findViewById(R.id.progressBar).setVisibility(View.GONE);



                    // What happens after a translation is decided by the app settings in AppUtils.
                    if (AppUtils.isVibrateEnabled(getApplicationContext())) {
                       AppUtils.vibrateDevice(InstantTranslate.this);
                    }



                    // default setting for STAR.
                    //make it empty star on successful translation, unless already bookmarked
                    starButton.setImageResource(dbHelper.isBookmarked(translatedText) ? R.drawable.ic_star_black_24dp : R.drawable.ic_star_border_black_24dp);

                    // adding to translation history when history is enabled
                    if (AppUtils.isHistoryEnabled(getApplicationContext()))
                    {
                        // The source text is stored trimmed and the translation as received. The
                        // language codes are read again at response time, not taken from the
                        // request's own parameters.
                        dbHelper.addHistory(text.trim(), translatedText, AppUtils.getSourceLanguage(getApplicationContext()), AppUtils.getTargetLanguage(getApplicationContext()));

                    }



                } catch (JSONException e1) {

                    // A parse failure is printed, the card and the spinner are hidden, and a message is shown.
                    e1.printStackTrace();
                    resultCard.setVisibility(View.GONE);
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                    Toast.makeText(InstantTranslate.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A network failure is printed, the spinner is hidden and a message is shown.
                volleyError.printStackTrace();
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                Toast.makeText(InstantTranslate.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        }

      )
        {
            // sending a browser user agent with the request
            @Override
            public Map<String, String> getHeaders() {
                // Replaces the request headers with a single browser User-agent entry.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("User-agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; WOW64; Trident/5.0)");
                return headers;
            }
        };


        // The shared queue in AppController carries out the request; both listeners run on the
        // main thread.
        AppController.getInstance().addToRequestQueue(sr);


    }

}
