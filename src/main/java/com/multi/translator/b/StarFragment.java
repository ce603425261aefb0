/*
 * Lists saved bookmarks in a vertical RecyclerView, with a message shown when there are none. The
 * list is loaded in onCreateView() and rebuilt with a fresh WordListAdapter in onResume() and whenever setUserVisibleHint() reports
 * the page as visible. This keeps it in step with bookmarks changed elsewhere.
 */
package com.multi.translator.b;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.multi.translator.R;
import com.multi.translator.adapters.FavoritesHelper;
import com.multi.translator.adapters.WordListAdapter;

public class StarFragment extends Fragment {
    RecyclerView wordList;
    WordListAdapter adapter;
    FavoritesHelper database;
    /**
     * Static, so it always points to the message view of the most recently created StarFragment,
     * and any code using it reaches that instance's view.
     */
    public static TextView emptyMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.star_fragments, container, false);
        database = new FavoritesHelper(getContext());
        emptyMessage = (TextView) v.findViewById(R.id.empty_msg);
        // Here the message is only ever hidden. It becomes visible again through onResume() and
        // setUserVisibleHint(true).
        if (database.getBookmarks().size() > 0) {
            emptyMessage.setVisibility(View.GONE);
        }
        adapter = new WordListAdapter(getContext(), database.getBookmarks());

        wordList = (RecyclerView) v.findViewById(R.id.wordList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        wordList.setLayoutManager(linearLayoutManager);
        wordList.setAdapter(adapter);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bookmarks are read twice per refresh, once for the size check and once for the
        // adapter. Each new adapter replaces the old one rather than updating it.
        if (database.getBookmarks().size() > 0) {
            emptyMessage.setVisibility(View.GONE);
        } else {
            emptyMessage.setVisibility(View.VISIBLE);
        }
        adapter = new WordListAdapter(getContext(), database.getBookmarks());
        wordList.setAdapter(adapter);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A false value does nothing. A true value sets the message both ways, so clearing
        // bookmarks elsewhere shows it again. Before the fragment resumes, onResume() does it.
        if (isVisibleToUser && isResumed()) {
            if (database.getBookmarks().size() > 0) {
                emptyMessage.setVisibility(View.GONE);
            } else {
                emptyMessage.setVisibility(View.VISIBLE);
            }
            adapter = new WordListAdapter(getContext(), database.getBookmarks());
            wordList.setAdapter(adapter);
        }
    }
}
