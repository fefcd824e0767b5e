package com.dorbevex.android.internal.push;

import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.dorbevex.android.internal.object.PushData;

class NotificationDisplayer {

    private final PushData pushData;

    public NotificationDisplayer(PushData pushData) {
        this.pushData = pushData;
    }

    /**
     * Updates the builder for only text.
     */
    public void updateBuilder(NotificationCompat.Builder builder, String message) {
        // The full message goes in BigTextStyle so long text is not cut to a single line when
        // expanded.
        NotificationCompat.Style style = new NotificationCompat.BigTextStyle().bigText(message);
        builder.setStyle(style);
    }

    /**
     * Updates the builder for the image and their message.
     */
    public void updateBuilder(NotificationCompat.Builder builder, Bitmap res) {
        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
        // The push message becomes the summary line under the picture, so the text stays visible
        // when the image is expanded.
        style.setSummaryText(this.pushData.getMessage());
        style.bigPicture(res);
        builder.setStyle(style);
    }

    /**
     * Check if the notification is text only.
     * @return true if the notification is text only, else false
     */
    public boolean isTextOnly() {
        // Null and empty attachments both count as text only, so exactly one of isTextOnly and
        // hasImage is true.
        return TextUtils.isEmpty(this.pushData.getAttachment());
    }

    /**
     * Check if the notification has an image
     * @return true if the notification has an image, else false
     */
    public boolean hasImage() {
        return !TextUtils.isEmpty(this.pushData.getAttachment());
    }
}
