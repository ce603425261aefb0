/*
 * Lists the saved translation history from FavoritesHelper in a vertical RecyclerView and shows an
 * empty-state message only when there is no history. The delete menu item clears the stored
 * history, builds a new adapter from the now-empty store and shows the message again. The up arrow
 * and the back key both go through onBackPressed, which shows an ad first and closes the screen
 * only when the ad callback fires.
 */
package com.multi.translator.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.multi.translator.AppController;
import com.multi.translator.R;
import com.multi.translator.adapters.FavoritesHelper;
import com.multi.translator.adapters.HistoryAdapter;
import com.multi.translator.c.CompletionCallback;

public class HistoryActivity extends AppCompatActivity
{
   RecyclerView  historyList;
    FavoritesHelper dbHelper;
    HistoryAdapter historyAdapter;
    /**
     * Because this field is static, it holds the message view of whichever instance ran onCreate
     * most recently.
     */
    public static TextView emptyMessage;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activty_history);

        dbHelper =new FavoritesHelper(this);
        emptyMessage = (TextView)findViewById(R.id.empty_msg);




        //setting toolbar
        getSupportActionBar().setTitle(R.string.history);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //hiding empty textview if history exists
        if(dbHelper.getHistory().size() > 0)
        {
           emptyMessage.setVisibility(View.GONE);
        }

        historyAdapter = new HistoryAdapter(getApplicationContext(),dbHelper.getHistory());
         historyList = (RecyclerView) findViewById(R.id.itemList);
        // Application context is used for the layout manager and the adapter, not the activity.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        historyList.setLayoutManager(layoutManager);

        historyList.setAdapter(historyAdapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.history, menu);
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
            case R.id.delete:
                // The old adapter is replaced instead of being notified, so the list is rebuilt
                // from whatever getHistory returns after clearing.
                dbHelper.clearHistory();
                Toast.makeText(HistoryActivity.this, R.string.history_cleared, Toast.LENGTH_SHORT).show();
                historyAdapter = new HistoryAdapter(getApplicationContext(),dbHelper.getHistory());
                historyList.setAdapter(historyAdapter);
                emptyMessage.setVisibility(View.VISIBLE);
                break;

        }


        // Both handled cases fall through, so the superclass still receives every selection.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // super.onBackPressed is not called; the activity closes only inside the callback, after
        // loadAd has started preparing the next ad.
        AppController.showAdThen(new CompletionCallback()
        {
            @Override
            public void onComplete()
            {
                AppController.loadAd();
                HistoryActivity.this.finish();
            }
        });
    }
}
