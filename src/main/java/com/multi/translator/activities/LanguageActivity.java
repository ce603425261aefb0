/*
 * A language picker opened with a FROM extra of SOURCE or TARGET. It shows two lists: recent
 * entries from FavoritesHelper dialogues, hidden when there are none, and every sorted language
 * for the chosen side. The search action filters the full list by display name on each keystroke.
 * What happens when a row is tapped is decided inside LanguageAdapter, which receives the
 * direction string.
 */
package com.multi.translator.activities;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.multi.translator.R;
import com.multi.translator.adapters.FavoritesHelper;
import com.multi.translator.adapters.LanguageAdapter;
import com.multi.translator.d.TranslationEntry;
import com.multi.translator.utilitis.LanguageItem;
import com.multi.translator.utilitis.LanguageManager;

import java.util.ArrayList;
import java.util.List;

public class LanguageActivity extends AppCompatActivity
{


    LanguageAdapter languageAdapter;
    FavoritesHelper dbHelper;
    List<LanguageItem> sourceLanguages;
    List<LanguageItem> targetLanguages;
    List<LanguageItem> topLanguages;

    RecyclerView allList,recentList;
    TextView recentLabel;
    ArrayList<TranslationEntry> recentItems = new ArrayList<>();

    String fromDirection;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        // This must be present: if the FROM extra is missing, it is null and the equals check
        // below throws.
        fromDirection = getIntent().getStringExtra("FROM");
        recentLabel = (TextView)findViewById(R.id.tv_recent);

        getSupportActionBar().setTitle(R.string.languages);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // getSortedLanguages gets true for the source list and false for the target list.
        sourceLanguages = LanguageManager.getInstance().getSortedLanguages(true);
        targetLanguages = LanguageManager.getInstance().getSortedLanguages(false);
        topLanguages = LanguageManager.getInstance().getLanguages(true);
        dbHelper = new FavoritesHelper(this);
        allList = (RecyclerView)findViewById(R.id.rv_all);
        recentList= (RecyclerView)findViewById(R.id.rv_recent);

        recentItems = dbHelper.getDialogues();


        if(recentItems.isEmpty())
        {
            recentList.setVisibility(View.GONE);
            recentLabel.setVisibility(View.GONE);
        }
        // The recent list always gets sourceLanguages and a true flag, whatever the direction.
        languageAdapter = new LanguageAdapter(this,sourceLanguages,recentItems,true,fromDirection);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recentList.setLayoutManager(layoutManager);
        recentList.setAdapter(languageAdapter);

        if(fromDirection.equals("SOURCE"))
        {
            // The field is reassigned to the full-list adapter with a false flag, so
            // filterLanguages later updates only the full list, never the recent one.
            languageAdapter = new LanguageAdapter(this,sourceLanguages,recentItems,false,fromDirection);
        }else
        {
            languageAdapter = new LanguageAdapter(this,targetLanguages,recentItems,false,fromDirection);
        }

        LinearLayoutManager layoutManager1 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        allList.setLayoutManager(layoutManager1);
        allList.setAdapter(languageAdapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.language_activty, menu);

        // Links the menu's SearchView to the searchable configuration of this activity.
        SearchView searchView =
                (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));



        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s)
            {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happens as the user types.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {

                filterLanguages(s);
                return false;
            }
        });


        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        int id = item.getItemId();


        switch (id)
        {
            case android.R.id.home:
                onBackPressed();
                break;

        }


        return super.onOptionsItemSelected(item);
    }
    void filterLanguages(String searchFor)
    {
        List<LanguageItem> filteredList = new ArrayList<>();
        // Always walks sourceLanguages, even when FROM is TARGET, and leaves out entries marked
        // auto. The match is a case-insensitive substring of the display name: "en" matches
        // "English" and "French", and an empty query keeps every entry that is not auto.
        for (LanguageItem language : sourceLanguages)
        {
            if (!language.auto)
            {
                if (language.locale.getDisplayLanguage().toLowerCase().contains(searchFor.toLowerCase()))
                {
                    filteredList.add(language);
                }
            }
        }
        // Replaces the full-list adapter's data with the filtered list.
        languageAdapter.setLanguages(filteredList);
    }
}
