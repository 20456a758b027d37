/*
 * Turns a list of SearchTerm records into tappable rows. Each row shows the term text and, when
 * tapped, passes that same text to the QuerySubmitListener given at construction, so the owning
 * screen can run the search again. The list is stored by reference, not copied, so changes the
 * owner makes appear once it notifies the adapter.
 */
package com.ixmevel.khmersongsmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixmevel.khmersongsmusic.R;
import com.ixmevel.khmersongsmusic.model.SearchTerm;
import com.ixmevel.khmersongsmusic.utils.QuerySubmitListener;

import java.util.List;

/**
 * Rows of past search terms; a tap submits the term again.
 */
public class SearchTermAdapter extends RecyclerView.Adapter<SearchTermAdapter.ViewHolder> {
    private final Context context;
    private final QuerySubmitListener listener;
    /**
     * Read on every bind and count; the adapter itself never adds or removes entries.
     */
    private final List<SearchTerm> searchTerms;

    public SearchTermAdapter(Context context, String pageType, QuerySubmitListener listener, List<SearchTerm> searchTerms) {
        this.context = context;
        this.listener = listener;
        this.searchTerms = searchTerms;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.search_term_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Captured as final so the listener created here sends this row's text; every rebind
        // replaces the listener, so a recycled holder never sends an earlier term.
        final String term = searchTerms.get(position).getSearchTerm();
        holder.term.setText(term);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is not null-checked here, so callers must pass a non-null one.
                listener.onQuerySubmitted(term);
            }
        });
    }

    @Override
    public int getItemCount() {
        return searchTerms.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView term;

        ViewHolder(View itemView) {
            super(itemView);
            term = itemView.findViewById(R.id.search_term);
        }
    }
}
