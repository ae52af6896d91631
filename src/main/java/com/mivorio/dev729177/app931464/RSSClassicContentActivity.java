/*
 * Reads the single entry row at the Intent's URI, picks the text to show, fills the layout's views
 * from that row, then writes has_been_read back to the same URI. Up leaves through the Intent
 * stored under EXTRA_PARENT rather than the task's back stack.
 */
package com.mivorio.dev729177.app931464;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows one feed entry, given as the Intent's data (an RSSFeed.RSSFeedEntry URI): its image,
 * title, date, author and content, and a button that opens its page. Marks the entry read.
 */
public class RSSClassicContentActivity extends MivorioActivity {

    /**
     * Intent extra: an Intent that reopens the list the entry was tapped in, for Up.
     */
    static final String EXTRA_PARENT = "com.mivorio.dev729177.app931464.extra.PARENT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri uri = getIntent().getData();
        // The cursor is closed when this block ends, after every view has been filled from it.
        try (Cursor entry = getContentResolver().query(uri, null, null, null, null)) {
            // If the entry is missing, the return leaves onCreate before the read mark below, so
            // nothing is written.
            if (entry == null || !entry.moveToFirst()) {
                finish();
                return;
            }
            String content = entry.getString(entry.getColumnIndexOrThrow("content"));
            // The body falls back in order: content, then description, then summary. For example,
            // an empty content and a description of "<p>Hi</p>" shows "Hi".
            if (TextUtils.isEmpty(content)) {
                content = entry.getString(entry.getColumnIndexOrThrow("description"));
            }
            if (TextUtils.isEmpty(content)) {
                content = entry.getString(entry.getColumnIndexOrThrow("summary"));
            }
            final String link = entry.getString(entry.getColumnIndexOrThrow("link"));

            ((TextView) findViewById(R.id.content_title)).setText(entry.getString(entry.getColumnIndexOrThrow("title")));
            ((TextView) findViewById(R.id.content_date)).setText(DateHelper.toLocalText(entry.getString(entry.getColumnIndexOrThrow("pubdate"))));
            ((TextView) findViewById(R.id.content_author)).setText(entry.getString(entry.getColumnIndexOrThrow("author")));
            ((TextView) findViewById(R.id.content_body)).setText(Html.fromHtml(content == null ? "" : content));
            DefaultItemBindingUtils.showThumbnail((ImageView) findViewById(R.id.content_image), entry.getLong(entry.getColumnIndexOrThrow("_id")),
                    entry.getString(entry.getColumnIndexOrThrow("thumb")), 0);
            View open = findViewById(R.id.content_open);
            // With an empty or null link the button is hidden, so its listener cannot run with
            // that value.
            open.setVisibility(TextUtils.isEmpty(link) ? View.GONE : View.VISIBLE);
            open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                }
            });
        }

        // This runs only when the row was found and shown, so opening an entry is what marks it
        // read.
        ContentValues read = new ContentValues();
        read.put("has_been_read", true);
        getContentResolver().update(uri, read, null, null);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_content);
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = getIntent().getParcelableExtra(EXTRA_PARENT);
            // CLEAR_TOP with SINGLE_TOP brings back a list already in the task instead of stacking
            // a new one, and finish() drops this screen.
            startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
