/*
 * Turns a Playlist into list rows and passes row gestures on to the screen. Rows are inflated from
 * rowLayout, and each optional view (description, date, status) is filled only if that layout has
 * it. The cache manager, when there is one, supplies each track's state and resume position for
 * the status text. Replacing the playlist or the cache manager rebinds every row, and a null
 * playlist shows no rows.
 */
package com.mivorio.dev137436.app239156;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a playlist: each track's title and description (or date and cache state, as the row
 * layout has them), the current track in bold. A tap on a row reports its position; a long press
 * opens the row's context menu, which the screen fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /** A screen that hears the taps on the rows. */
    public interface AdapterSelectionListener extends ListItemEvents.ItemClickListener {
    }

    /** A screen that fills the rows' context menus. */
    public interface AdapterMenuListener extends ListItemEvents.ContextMenuListener {
    }

    private final Context context;
    private final ListItemEvents.ItemClickListener clickListener;
    private final ListItemEvents.ContextMenuListener menuListener;
    private Playlist playlist;
    /**
     * Null unless the six-argument constructor or setCacheService supplies one; getStatus then
     * treats every track as NONE with no progress.
     */
    private CacheManager cacheService;
    /**
     * Fixed after construction; the four-argument constructor keeps this default.
     */
    private int rowLayout = R.layout.audio_list_row;

    public PlaylistAdapter(Context context, ListItemEvents.ItemClickListener clickListener,
            ListItemEvents.ContextMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /**
     * Rows of the given layout, each showing its track's state in the cache (null: none).
     */
    public PlaylistAdapter(Context context, ListItemEvents.ItemClickListener clickListener,
            ListItemEvents.ContextMenuListener menuListener, Playlist playlist, CacheManager cacheService, int rowLayout) {
        this(context, clickListener, menuListener, playlist);
        this.cacheService = cacheService;
        this.rowLayout = rowLayout;
    }

    public void setCacheService(CacheManager cacheService) {
        this.cacheService = cacheService;
        // Every status text depends on the cache, so all rows are rebound.
        notifyDataSetChanged();
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at the position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Reporting zero rows for a null playlist means onBindViewHolder, which reads playlist
        // without a null check, is not called.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Both styles are set on every bind because holders are reused; otherwise a row that was
        // once current would stay bold.
        holder.title.setTypeface(null, position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
        if (holder.description != null) {
            holder.description.setText(item.description);
            // GONE rather than INVISIBLE, so an empty description takes no space.
            holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        if (holder.date != null) {
            // An unparseable date is shown as its raw string. A parsed one is shown as a short
            // date with an abbreviated month in the device locale.
            Date date = item.date != null ? DateParser.parse(item.date) : null;
            holder.date.setText(date != null ? DateUtils.formatDateTime(context, date.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH) : item.date);
        }
        if (holder.status != null) {
            holder.status.setText(getStatus(item));
        }
    }

    /**
     * The track's download or play state, with the position it resumes at; empty without a cache.
     */
    private String getStatus(AudioItem item) {
        CacheItem.CacheState state = cacheService != null ? cacheService.getState(item.url) : CacheItem.CacheState.NONE;
        // READY and STOPPED get no label; every other state, NONE included, shows its label.
        String status = state == CacheItem.CacheState.READY || state == CacheItem.CacheState.STOPPED ? "" : state.getLabel(context);
        int progress = cacheService != null ? cacheService.getProgress(item.url) : -1;
        // Only a positive progress is shown, so 0 and the no-cache -1 add nothing. For example, a
        // READY track with progress 90000 gets only the formatted time, while a labelled state
        // gets the label, a space, then the time.
        if (progress > 0) {
            status += (status.length() > 0 ? " " : "") + TimeFormatter.formatMillis(progress);
        }
        return status;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView date;
        final TextView status;

        ViewHolder(View itemView) {
            super(itemView);
            // A missing id gives a null field; onBindViewHolder checks every view for null except
            // title.
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            date = (TextView) itemView.findViewById(R.id.row_date);
            status = (TextView) itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Reports the holder's current adapter position, not the position it was bound at.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
