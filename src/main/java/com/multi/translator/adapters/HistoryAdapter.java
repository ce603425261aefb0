/*
 * Shows the history list in a RecyclerView, one row per TranslationEntry, and lets each row be
 * starred, deleted or reopened. Both binding and the star tap check FavoritesHelper.isBookmarked
 * on the entry's translated value, so the star icon follows the bookmarks table. Delete removes
 * the entry from both the database and the adapter's list. Tapping the row starts
 * TranslateActivity with the entry's four values as extras.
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
import com.multi.translator.activities.HistoryActivity;
import com.multi.translator.activities.TranslateActivity;
import com.multi.translator.d.TranslationEntry;

import java.util.ArrayList;

public class HistoryAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * The same list object the caller passed in; the delete handler changes it in place, so the
     * caller's list shrinks too.
     */
    private ArrayList<TranslationEntry> items;
    FavoritesHelper database;

    public HistoryAdapter(Context context, ArrayList<TranslationEntry> items) {
        this.context = context;
        this.items = items;
        database=new FavoritesHelper(context);
    }

    // Raw adapter callbacks forward to the typed versions below
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((HistoryViewHolder) holder, position);
    }

    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies the layout params for the row's root element.
        View view= LayoutInflater.from(context).inflate(R.layout.row_history,parent,false);
        return new HistoryViewHolder(view);
    }

    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        holder.sourceText.setText(items.get(position).getSourceLang());
        holder.translatedText.setText(items.get(position).getTargetLang());
        // Recomputed on every bind because holders are recycled; otherwise a reused holder would
        // keep the previous row's star icon.
        if (database.isBookmarked(items.get(position).getTargetLang())){
            holder.starView.setImageResource(R.drawable.ic_star_black_24dp);
        }else {
            holder.starView.setImageResource(R.drawable.ic_star_border_black_24dp);

        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class HistoryViewHolder extends RecyclerView.ViewHolder {
       ImageView starView;
       TextView sourceText;
       TextView translatedText;
       ImageView deleteView;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            starView=itemView.findViewById(R.id.star);
            sourceText=itemView.findViewById(R.id.source_word);
            translatedText=itemView.findViewById(R.id.translated);
            deleteView=itemView.findViewById(R.id.delete);

            // Decides from the database, not the icon. For example, on a row with dialogue "hello"
            // and translated "hola", the first tap inserts a bookmark with all four values. The
            // next tap deletes every bookmark whose dialogue is "hello".
            starView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!database.isBookmarked(items.get(getAdapterPosition()).getTargetLang())){
                        starView.setImageResource(R.drawable.ic_star_black_24dp);
                        database.addBookmark(items.get(getAdapterPosition()).getSourceLang(),items.get(getAdapterPosition()).getTargetLang(),
                                items.get(getAdapterPosition()).getSourceText(),items.get(getAdapterPosition()).getTranslatedText());
                    }else {
                        starView.setImageResource(R.drawable.ic_star_border_black_24dp);
                        database.deleteBookmark(items.get(getAdapterPosition()).getSourceLang());
                    }


                }
            });

            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // deleteHistory removes one history row with this dialogue and translation,
                    // as this one item leaves the in-memory list.
                    int position = getAdapterPosition();
                    // NO_POSITION (-1) arrives when the row is being removed or not yet laid out,
                    // and indexing the list with it would throw.
                    if (position == RecyclerView.NO_POSITION) return;
                    database.deleteHistory(items.get(position).getSourceLang(), items.get(position).getTargetLang());
                    items.remove(position);
                    // notifyItemRemoved animates the gap and notifyItemRangeChanged rebinds the
                    // rows that moved up; notifyDataSetChanged afterwards rebinds every row.
                    HistoryAdapter.this.notifyItemRemoved(position);
                    HistoryAdapter.this.notifyItemRangeChanged(position, items.size());
                    HistoryAdapter.this.notifyDataSetChanged();
                    // Reaches the activity's placeholder through a static field and shows it once
                    // the last row is gone; nothing here hides it again.
                    if (items.size()==0){
                        HistoryActivity.emptyMessage.setVisibility(View.VISIBLE);

                    }
                    Toast.makeText(context, "Removed from history !", Toast.LENGTH_SHORT).show();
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
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a Context that need not
                    // be an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });


        }
    }
}
