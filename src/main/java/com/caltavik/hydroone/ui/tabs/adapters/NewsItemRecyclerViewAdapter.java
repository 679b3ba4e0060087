/*
 * Shows a list of news items as rows, each with an image, a title and a publication date, and
 * reports the tapped row's item to a listener. The list comes in through setItems and the listener
 * once through the constructor. Each created holder keeps that listener, and binding wires the
 * row's click to it with the item the holder currently has.
 */
package com.caltavik.hydroone.ui.tabs.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caltavik.android.core.tabs.model.NewsItem;
import com.caltavik.hydroone.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link NewsItem}.
 */
public class NewsItemRecyclerViewAdapter extends RecyclerView.Adapter<NewsItemRecyclerViewAdapter.ViewHolder> {

    private final Context context;
    private final OnNewsItemClickListener listener;

    /**
     * Null until setItems is first called; getItemCount counts that as zero rows, so
     * onBindViewHolder is never asked for a position before then.
     */
    private List<NewsItem> items;

    public NewsItemRecyclerViewAdapter(Context context, OnNewsItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Keeps the given list itself and redraws every row; a later change to that list shows only
     * after another notify call.
     */
    public void setItems(List<NewsItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.news_list_item, parent, false);
        return new ViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.item = items.get(position);
        holder.title.setText(holder.item.getTitle());
        holder.date.setText(holder.item.getPubDate());

        // The same drawable is shown while the image loads and when loading fails; fit() waits for
        // the view's size and scales the image to it.
        Picasso.get().load(holder.item.getImageUrl())
                .error(com.caltavik.android.R.drawable.newsplaceholder2)
                .placeholder(com.caltavik.android.R.drawable.newsplaceholder2)
                .fit().into(holder.image);

        // The listener reads holder.item at tap time, not bind time, so a recycled holder reports
        // the item it holds at that moment.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.onNewsItemClickListener.onNewsItemClicked(holder.item);
            }
        });
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final ImageView image;
        public final TextView title;
        public final TextView date;
        public NewsItem item;
        public OnNewsItemClickListener onNewsItemClickListener;

        public ViewHolder(View view, OnNewsItemClickListener onNewsItemClickListener) {
            super(view);
            this.view = view;
            image = view.findViewById(R.id.newsitem_image);
            title = view.findViewById(R.id.newsitem_title);
            date = view.findViewById(R.id.newsitem_pubdate);
            this.onNewsItemClickListener = onNewsItemClickListener;
        }
    }

    public interface OnNewsItemClickListener {
        void onNewsItemClicked(NewsItem item);
    }
}
