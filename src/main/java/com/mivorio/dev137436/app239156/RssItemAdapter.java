/*
 * Shows one cell per cursor row. swapCursor installs a new cursor and rebinds everything. Binding
 * moves the shared cursor to the row and hands the cell to the activity's binding utilities, so
 * the context must be a MivorioRecyclerActivity. Taps re-check the row's position and move the
 * cursor there before reporting, because all cells share one cursor position.
 */
package com.mivorio.dev137436.app239156;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The cells of a feed list, one for each row of the cursor. A tap on a cell or on its share
 * control reports the item with the cursor moved to its row.
 */
public class RssItemAdapter extends RecyclerView.Adapter<RssItemAdapter.ViewHolder> {

    private final Context context;
    private final FeedListeners.ItemClickListener clickListener;
    private final FeedListeners.ItemShareListener shareListener;
    private final boolean mediaSupported;
    private final String aspectRatio;
    private Cursor cursor;

    public RssItemAdapter(Context context, FeedListeners.ItemClickListener clickListener,
            FeedListeners.ItemShareListener shareListener, boolean mediaSupported, String aspectRatio) {
        this.context = context;
        this.clickListener = clickListener;
        this.shareListener = shareListener;
        this.mediaSupported = mediaSupported;
        this.aspectRatio = aspectRatio;
    }

    /**
     * The old cursor is returned unclosed; closing it is the caller's job.
     */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return old;
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.rss_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Must come before bind, which reads the cursor's current row.
        cursor.moveToPosition(position);
        ((MivorioRecyclerActivity) context).getItemBindingUtils().bind(holder.itemView, cursor, mediaSupported);
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            // The cell and its share view use one handler; onClick tells them apart by view id.
            itemView.findViewById(R.id.share).setOnClickListener(this);
            ((AspectRatioImageView) itemView.findViewById(R.id.image)).setAspectRatio(aspectRatio);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // The tap is dropped when the position is NO_POSITION, as while the row is being
            // removed or laid out, or when the cursor no longer reaches that position.
            if (position == RecyclerView.NO_POSITION || !cursor.moveToPosition(position)) {
                return;
            }
            if (view.getId() == R.id.share) {
                shareListener.onItemShare(cursor, position);
            } else {
                clickListener.onItemClick(cursor, position);
            }
        }
    }
}
