/*
 * Shows one feed item under its title and date. newInstance packs every value into the argument
 * bundle, which the fragment keeps when it is recreated, and onCreateView reads the values back.
 * Either the linked page loads with JavaScript on, or the body is wrapped in a bare HTML page and
 * loaded with the link as base URL, so that relative references in the body resolve. The refresh
 * menu item reloads whatever is shown.
 */
package com.mivorio.dev137436.app239156;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * One item of a feed: its title, its date and its body as a web page, or the linked page itself.
 */
public class RSSContentFragment extends Fragment {

    private ExtendedWebView webView;

    public static Fragment newInstance(String title, String link, String body, String relativeDate,
            boolean openLinkInApp) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("body", body);
        args.putString("date", relativeDate);
        args.putBoolean("openLinkInApp", openLinkInApp);
        RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
        ((TextView) view.findViewById(R.id.title_text)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.date_text)).setText(args.getString("date"));
        webView = (ExtendedWebView) view.findViewById(R.id.webview);
        String link = args.getString("link");
        // A null or empty link falls back to the body even when openLinkInApp is set.
        if (args.getBoolean("openLinkInApp") && link != null && !link.equals("")) {
            webView.getSettings().setJavaScriptEnabled(true);
            // Links open in this view rather than in the browser.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(link);
        } else {
            webView.loadDataWithBaseURL(link, "<html><body>" + args.getString("body") + "</body></html>",
                    "text/html", "UTF-8", null);
        }
        // Needed for this fragment to receive the refresh item in onOptionsItemSelected.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
