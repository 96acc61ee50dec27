/*
 * Fills a feed cell from the cursor's current row, falling back to another column when one is
 * empty.
 */
package com.mivorio.dev137436.app239156;

import android.database.Cursor;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Date;

/**
 * Shows a feed item: title, date relative to now, summary as plain text, and its picture.
 */
public class RssItemBindingUtils implements ItemBindingUtils {

    @Override
    public void bind(View itemView, Cursor cursor, boolean mediaSupported) {
        ((TextView) itemView.findViewById(R.id.title_text)).setText(text(cursor, "title"));
        // When the date cannot be parsed, the date text is left empty.
        Date date = DateParser.parse(text(cursor, "pubdate"));
        ((TextView) itemView.findViewById(R.id.date_text)).setText(
                date == null ? "" : DateParser.formatRelative(date, new Date()));
        String summary = text(cursor, "summary");
        if (summary.isEmpty()) {
            summary = text(cursor, "description");
        }
        ((TextView) itemView.findViewById(R.id.summary_text)).setText(Html.fromHtml(summary).toString().trim());
        ImageView image = (ImageView) itemView.findViewById(R.id.image);
        String picture = text(cursor, "thumb");
        if (picture.isEmpty()) {
            picture = text(cursor, "_data");
        }
        // Without media support no picture is shown, even if a URL is present.
        if (mediaSupported && !picture.isEmpty()) {
            image.setVisibility(View.VISIBLE);
            Glide.with(itemView.getContext()).load(picture).centerCrop().into(image);
        } else {
            // Clearing stops a reused cell from loading or keeping the previous row's picture.
            Glide.clear(image);
            image.setVisibility(View.GONE);
        }
    }

    /**
     * A missing column and a null value both give "", so callers only need isEmpty checks.
     */
    private static String text(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        String value = index < 0 ? null : cursor.getString(index);
        return value == null ? "" : value;
    }
}
