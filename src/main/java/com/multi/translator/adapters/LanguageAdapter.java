/*
 * Lists languages to choose as source or target. The list comes either from LanguageItem objects,
 * one of which may be an auto entry, or, when usePhrases is set, from earlier picks stored as code
 * and country pairs. mode decides which saved choice is highlighted in colorPrimary and which one
 * a tap overwrites through AppUtils. On tap, any value other than "TARGET" is treated as source.
 * In LanguageItem mode, tapping a concrete language also records it with
 * FavoritesHelper.saveDialogue, which is how the phrase list gets its entries. Every tap then
 * finishes the hosting activity.
 */
package com.multi.translator.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.multi.translator.R;
import com.multi.translator.d.TranslationEntry;
import com.multi.translator.utilitis.AppUtils;
import com.multi.translator.utilitis.LanguageItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageAdapter extends RecyclerView.Adapter {

    /**
     * Both lists start empty and are replaced by the constructor's arguments.
     */
    List<LanguageItem> languages=new ArrayList<>();
    Activity activity;
    ArrayList<TranslationEntry> phrases=new ArrayList<>();
    String mode;
    /**
     * Picks the data source for binding, counting and clicks; the other list is ignored while this
     * holds.
     */
    boolean usePhrases;
    int selectedPosition;
    FavoritesHelper database;


    public LanguageAdapter(Activity activity, List<LanguageItem> languages, ArrayList<TranslationEntry> phrases, boolean usePhrases, String mode
    ) {
        this.activity = activity;
        this.languages = languages;
        this.phrases = phrases;
        this.usePhrases=usePhrases;
        this.mode=mode;
        database= new FavoritesHelper(activity);
    }

    // Raw adapter callbacks forward to the typed versions below
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((LanguageViewHolder) holder, position);
    }

    public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row= LayoutInflater.from(activity).inflate(R.layout.language_list_item,parent,false);
        return new LanguageViewHolder(row);
    }

    public void onBindViewHolder(LanguageViewHolder holder, int position) {

        // Reset to black first because holders are recycled; otherwise a row that was highlighted
        // before would keep that colour.
        holder.languageText.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, android.R.color.black));

        if (usePhrases){
            // Rebuilds a Locale from the stored code and country; for example, ("fr","CA") gives a
            // display name in the default locale's language, such as "French".
            Locale locale= new Locale(phrases.get(position).getSourceLang(),phrases.get(position).getExtra());
            holder.languageText.setText(locale.getDisplayLanguage());
            holder.flagText.setText(AppUtils.countryFlagEmoji(locale));

            // Only the language part is compared with the saved choice, so every stored country
            // variant of that language is highlighted.
            if (mode.equals("SOURCE")&&locale.getLanguage().equals(AppUtils.getSourceLanguage(activity))){
                holder.languageText.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.colorPrimary));
            }

            if (mode.equals("TARGET")&&locale.getLanguage().equals(AppUtils.getTargetLanguage(activity))){
                holder.languageText.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.colorPrimary));

            }


        }else {
            // For a concrete language, TARGET is checked before SOURCE; mode holds a single value,
            // so at most one of the two checks can match.
            if (languages.get(position).locale!=null&&!languages.get(position).auto){

                if (mode.equals("TARGET")&&languages.get(position).locale.getLanguage().equals(AppUtils.getTargetLanguage(activity))){
                    holder.languageText.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.colorPrimary));
                }else {
                    if (mode.equals("SOURCE")&&languages.get(position).locale.getLanguage().equals(AppUtils.getSourceLanguage(activity))){
                        holder.languageText.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.colorPrimary));

                    }
                }

                holder.flagText.setText(AppUtils.countryFlagEmoji(languages.get(position).locale));

                holder.languageText.setText(languages.get(position).locale.getDisplayLanguage());
            }

             // Every non-auto item gets its flag and name set again here; an auto item gets the
             // fixed "AA" flag text and the "Auto Detect" label instead.
             if (!languages.get(position).auto){
                 holder.flagText.setText(AppUtils.countryFlagEmoji(languages.get(position).locale));
                 holder.languageText.setText(languages.get(position).locale.getDisplayLanguage());
             }else {
                 Log.e("LanguageRecyclerAdapter", "onBindViewHolder: called..");
                 holder.flagText.setText("AA");
                 holder.languageText.setText("Auto Detect");
             }
        }

    }

    @Override
    public int getItemCount() {
        if (usePhrases){
            return phrases.size();
        }else {
            return languages.size();
        }

    }

    /**
     * Swaps only the LanguageItem list and redraws every row; the phrase list is left as it is.
     */
    public void setLanguages(List<LanguageItem > languages) {
        this.languages = languages;
        notifyDataSetChanged();
    }

    class LanguageViewHolder extends RecyclerView.ViewHolder{
        TextView languageText;
        TextView flagText;
        Locale locale=null;

        public LanguageViewHolder(View itemView) {
            super(itemView);
            languageText=itemView.findViewById(R.id.language);
            flagText=itemView.findViewById(R.id.flag);

            if (getAdapterPosition()>-1){
                locale= new Locale(phrases.get(getAdapterPosition()).getSourceLang(),phrases.get(getAdapterPosition()).getExtra());
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Log.e("LanguageRecyclerAdapter", "onClick: "+AppUtils.adsEnabled);
                    selectedPosition=getAdapterPosition();

                    if (!usePhrases){
                        if (mode.equals("TARGET")){
                            if (languages.get(getAdapterPosition()).auto){
                                // "auto" is saved as the code and not recorded with saveDialogue,
                                // so it never shows up in the phrase list.
                                AppUtils.saveTargetLanguage(activity,"auto");
                                activity.finish();
                            }else {
                                AppUtils.saveTargetLanguage(activity,languages.get(getAdapterPosition()).locale.getLanguage());
                                TranslationEntry entry=new TranslationEntry();
                                entry.setSourceLang(languages.get(getAdapterPosition()).locale.getLanguage());
                                entry.setExtra(languages.get(getAdapterPosition()).locale.getCountry());
                                // saveDialogue skips codes already stored, so picking one language
                                // repeatedly leaves a single row.
                                database.saveDialogue(entry);
                                activity.finish();
                            }

                            LanguageAdapter.this.notifyDataSetChanged();
                        }else {
                            if (languages.get(getAdapterPosition()).auto){
                                AppUtils.saveSourceLanguage(activity,"auto");
                                activity.finish();

                            }else {
                                AppUtils.saveSourceLanguage(activity,languages.get(getAdapterPosition()).locale.getLanguage());
                                TranslationEntry entry=new TranslationEntry();
                                entry.setSourceLang(languages.get(getAdapterPosition()).locale.getLanguage());
                                entry.setExtra(languages.get(getAdapterPosition()).locale.getCountry());
                                database.saveDialogue(entry);
                                activity.finish();
                            }

                            LanguageAdapter.this.notifyDataSetChanged();
                        }


                    }else {
                        if (phrases.size()<1){
                            phrases=database.getDialogues();
                        }
                        new Locale(phrases.get(getAdapterPosition()).getSourceLang());
                        if (mode.equals("TARGET")){
                            // Only the language code is saved as the choice; the stored country is
                            // used for display but not persisted here.
                            AppUtils.saveTargetLanguage(activity,phrases.get(getAdapterPosition()).getSourceLang());

                            activity.finish();
                        }else {
                            AppUtils.saveSourceLanguage(activity,phrases.get(getAdapterPosition()).getSourceLang());

                            activity.finish();
                        }

                    }

                }
            });
        }

    }

}
