/*
 * Fills one list row from the entry at a cursor's current position and loads the entry's thumbnail
 * off the main thread. bind sets the text columns directly, then passes the row's image view to
 * showThumbnail, which stores the entry id in the view's tag and starts a ThumbnailTask. The task
 * reads the image through the content resolver at the entry's URI. When it cannot be read, the
 * task downloads it into that same URI, then crops it. Back on the main thread, it shows the image
 * only if the view's tag still holds the same id.
 */
package com.mivorio.dev729177.app931464;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows an entry's title, date, summary (else its description without HTML) and thumbnail; an
 * entry that has been read is dimmed.
 */
public class DefaultItemBindingUtils implements ItemBindingUtils {

    @Override
    public void bind(View itemView, Cursor entry, float imageRatio) {
        String summary = entry.getString(entry.getColumnIndexOrThrow("summary"));
        // An empty or null summary falls back to the description as plain text, and toPlainText
        // gives "" for a null description.
        if (TextUtils.isEmpty(summary)) {
            summary = toPlainText(entry.getString(entry.getColumnIndexOrThrow("description")));
        }
        ((TextView) itemView.findViewById(R.id.item_title)).setText(entry.getString(entry.getColumnIndexOrThrow("title")));
        ((TextView) itemView.findViewById(R.id.item_date)).setText(DateHelper.toLocalText(entry.getString(entry.getColumnIndexOrThrow("pubdate"))));
        ((TextView) itemView.findViewById(R.id.item_summary)).setText(summary);
        // has_been_read is read as an int, and any non-zero value halves the row's opacity.
        itemView.setAlpha(entry.getInt(entry.getColumnIndexOrThrow("has_been_read")) != 0 ? 0.5f : 1.0f);
        showThumbnail((ImageView) itemView.findViewById(R.id.item_image), entry.getLong(entry.getColumnIndexOrThrow("_id")),
                entry.getString(entry.getColumnIndexOrThrow("thumb")), imageRatio);
    }

    /**
     * @return The text of an HTML fragment, without its images.
     */
    static String toPlainText(String html) {
        // Html.fromHtml puts U+FFFC in place of each image, so removing that character leaves only
        // the text.
        return html == null ? "" : Html.fromHtml(html).toString().replace("\uFFFC", "").trim();
    }

    /**
     * Shows an entry's thumbnail in the view, hides the view when the entry has none. The image
     * is read from the entry's thumbnail file, fetched from its address into that file first
     * when it is not there yet.
     * @param ratio Width:height to cut the image to, 0 to keep it whole.
     */
    static void showThumbnail(ImageView image, long entryId, String thumb, float ratio) {
        if (TextUtils.isEmpty(thumb)) {
            // Clearing the tag means that if this view is later reused for an entry with a
            // thumbnail, no id matches and the image is loaded.
            image.setTag(null);
            image.setImageDrawable(null);
            image.setVisibility(View.GONE);
        } else if (!Long.valueOf(entryId).equals(image.getTag())) {
            // A tag that already holds this id means the view is showing or loading this entry, so
            // nothing is redone. Otherwise the old image is cleared at once, so a recycled row
            // does not show another entry's picture while the task runs.
            image.setTag(entryId);
            image.setImageDrawable(null);
            image.setVisibility(View.VISIBLE);
            new ThumbnailTask(image, entryId, thumb, ratio).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    static final class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {

        private final ImageView image;
        private final long entryId;
        private final String thumb;
        private final float ratio;

        ThumbnailTask(ImageView image, long entryId, String thumb, float ratio) {
            this.image = image;
            this.entryId = entryId;
            this.thumb = thumb;
            this.ratio = ratio;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            ContentResolver resolver = image.getContext().getContentResolver();
            // The same entry URI is used for both reading and writing the thumbnail, so the
            // provider decides where the file lives.
            Uri uri = ContentUris.withAppendedId(RSSFeed.RSSFeedEntry.CONTENT_URI, entryId);
            try {
                Bitmap bitmap = decode(resolver, uri);
                // A null bitmap means the file is not there yet or its bytes could not be decoded.
                // Either way the image is fetched from the thumb address, written to the entry's
                // URI and decoded again.
                if (bitmap == null) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(thumb).openConnection();
                    try (InputStream in = connection.getInputStream(); OutputStream out = resolver.openOutputStream(uri)) {
                        byte[] buffer = new byte[8192];
                        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        connection.disconnect();
                    }
                    bitmap = decode(resolver, uri);
                }
                return bitmap == null ? null : crop(bitmap, ratio);
            } catch (IOException | RuntimeException e) {
                // Any I/O or runtime failure, such as a malformed address, gives null, which hides
                // the view.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The row may show another entry by now.
            if (Long.valueOf(entryId).equals(image.getTag())) {
                image.setImageBitmap(bitmap);
                // A null bitmap hides the box instead of leaving an empty space in the row.
                image.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
            }
        }

        private static Bitmap decode(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            } catch (FileNotFoundException e) {
                // A missing file is reported as null rather than an error, so doInBackground knows
                // to download it.
                return null;
            }
        }

        /**
         * @return The middle part of the bitmap that has the given width:height.
         */
        private static Bitmap crop(Bitmap bitmap, float ratio) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // With ratio 16:9 (about 1.778), a 1000x300 image is wider than 300*1.778=533, so 533
            // columns are kept from x=(1000-533)/2=233. A 400x300 image is not wider, so
            // cut=round(400/1.778)=225 rows are kept from y=37. A ratio of 0 or less returns the
            // bitmap unchanged.
            if (ratio <= 0) {
                return bitmap;
            } else if (width > height * ratio) {
                int cut = Math.round(height * ratio);
                return Bitmap.createBitmap(bitmap, (width - cut) / 2, 0, cut, height);
            } else {
                int cut = Math.round(width / ratio);
                return Bitmap.createBitmap(bitmap, 0, (height - cut) / 2, width, cut);
            }
        }
    }
}
