/*
 * Shows bookmarked translations in a RecyclerView, each row displaying the entry's dialogue and
 * translated values. Tapping the star removes the bookmark from the database and the row from the
 * list. Tapping the row opens TranslateActivity with the same four extras HistoryAdapter sends,
 * but without FLAG_ACTIVITY_NEW_TASK.
 */
package com.multi.translator.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.multi.translator.R;
import com.multi.translator.activities.TranslateActivity;
import com.multi.translator.b.StarFragment;
import com.multi.translator.d.TranslationEntry;

import java.util.ArrayList;

public class WordListAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * The same list object the caller passed in; the star handler removes entries from it in
     * place.
     */
    private ArrayList<TranslationEntry> items;
    FavoritesHelper database;

    public WordListAdapter(Context context, ArrayList<TranslationEntry> items) {
        this.context = context;
        this.items = items;
        database=new FavoritesHelper(context);
    }

    // Raw adapter callbacks forward to the typed versions below
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((StarredViewHolder) holder, position);
    }

    public StarredViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies the layout params for the row's root element.
        View view= LayoutInflater.from(context).inflate(R.layout.row_starred,parent,false);
        return new StarredViewHolder(view);
    }

    /**
     * Every row here is a bookmark, so the star icon is not set per row.
     */
    public void onBindViewHolder(StarredViewHolder holder, int position) {
        holder.sourceText.setText(items.get(position).getSourceLang());
        holder.translatedText.setText(items.get(position).getTargetLang());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class StarredViewHolder extends RecyclerView.ViewHolder {
       ImageView starView;
       TextView sourceText;
       TextView translatedText;

        public StarredViewHolder(View itemView) {
            super(itemView);
            starView=itemView.findViewById(R.id.star);
            sourceText=itemView.findViewById(R.id.source_word);
            translatedText=itemView.findViewById(R.id.translated);


            starView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    // Guards against a tap that lands while the row is mid-removal, when the
                    // position is -1.
                    if (position == RecyclerView.NO_POSITION) return;
                    // deleteBookmark matches on dialogue, so other bookmarks with the same
                    // dialogue also leave the database, while only this row leaves the list until
                    // it is reloaded.
                    database.deleteBookmark(items.get(position).getSourceLang());
                    items.remove(position);
                    WordListAdapter.this.notifyItemRemoved(position);
                    WordListAdapter.this.notifyItemRangeChanged(position,items.size());
                    WordListAdapter.this.notifyDataSetChanged();
                    // StarFragment's static placeholder is shown once the last bookmark is
                    // removed; nothing here hides it again.
                    if (items.size()==0){
                        StarFragment.emptyMessage.setVisibility(View.VISIBLE);

                    }
                    Toast.makeText(context, "Bookmark Removed!", Toast.LENGTH_SHORT).show();
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent=new Intent(context, TranslateActivity.class);
                    intent.putExtra("FROM","WORD");
                    intent.putExtra("TEXT",items.get(getAdapterPosition()).getSourceLang());
                    intent.putExtra("TRANSLATED",items.get(getAdapterPosition()).getTargetLang());
                    intent.putExtra("SOURCE",items.get(getAdapterPosition()).getSourceText());
                    intent.putExtra("TARGET",items.get(getAdapterPosition()).getTranslatedText());

                    // Started from the adapter's context with no extra flags.
                    context.startActivity(intent);
                }
            });


        }
    }
}
