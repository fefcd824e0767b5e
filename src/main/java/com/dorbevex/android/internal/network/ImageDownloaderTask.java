/*
 * Downloads an image in the background and decodes it into a Bitmap. It refuses the image when the
 * server's declared length is unknown or larger than maximumSize. doInBackground requires HTTP 200
 * and compares Content-Length with the limit before reading and decoding the stream. Every failure
 * is logged and yields a null Bitmap. onPostExecute does nothing with the result beyond the base
 * call.
 */
package com.dorbevex.android.internal.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.dorbevex.android.internal.utils.Ln;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloaderTask extends AsyncTask<Void, Void, Bitmap> {

    private final Ln logger = new Ln(this.getClass());

    private String url;
    private Integer maximumSize;
    /**
     * Set once the size check passes and never reset; an AsyncTask instance can only execute once
     * in any case.
     */
    private boolean downloadImage;

    public ImageDownloaderTask(String url, Integer maximumSize) {
        this.url = url;
        this.maximumSize = maximumSize;
        downloadImage = false;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getMaximumSize() {
        return maximumSize;
    }

    public void setMaximumSize(Integer maximumSize) {
        this.maximumSize = maximumSize;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        InputStream is = null;

        try {
            conn = (HttpURLConnection) new URL(url).openConnection();

            // getResponseCode connects implicitly. Any status other than 200 leaves downloadImage
            // false, so the result is null.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                int imageSize = conn.getContentLength();
                // getContentLength returns -1 when no length is declared, for example in a chunked
                // reply, so such images are never downloaded.
                if (imageSize < 0) {
                    logger.d("Image file unavailable with this URL : " + url);
                } else if (imageSize > maximumSize) {
                    logger.d("Image size is greater than the allowed specifications. " +
                            "Actual Image Size  : " + imageSize + "B , Maximum Allowed Size : " + maximumSize + "B .");
                } else {
                    logger.d("Image size :" + imageSize + " B .");
                    downloadImage = true;
                }
            }

            if (downloadImage) {
                is = conn.getInputStream();
                if (is != null) {
                    bitmap = BitmapFactory.decodeStream(is);
                }
            }

        } catch (Exception e) {
            logger.d("Error downloading image from " + url);
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);

    }
}
