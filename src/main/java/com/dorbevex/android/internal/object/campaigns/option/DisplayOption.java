package com.dorbevex.android.internal.object.campaigns.option;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import org.json.JSONObject;

/**
 * How an in-app campaign is laid out and animated, as its JSON "option" object gives it.
 * Sizes and paddings are in dp, times in milliseconds.
 */
public class DisplayOption implements Parcelable {

    public enum Type {
        FULLSCREEN, POPUP, EMBEDDED, BANNER;

        /**
         * Case is ignored. An unknown, empty or missing name gives POPUP, for example "Banner"
         * gives BANNER and "" gives POPUP.
         */
        static Type fromString(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return POPUP;
        }
    }

    private static final String KEY_OPTION = "option";
    /**
     * Every entry and exit effect lasts 300 ms.
     */
    private static final long ANIMATION_DURATION = 300L;

    private Type type = Type.POPUP;
    private int widthInDp;
    private int heightInDp;
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private String position = "center";
    private int cornerType;
    private float cornerRadius;
    private float cardElevation;
    private boolean hasCloseButton;
    private long closeButtonAppearTime;
    private int color = Color.TRANSPARENT;
    private long timeout;
    private String entryEffect = "fade";
    private String exitEffect = "fade";

    public DisplayOption() {
    }

    /**
     * @return the option of a campaign JSON, or null when it has none
     */
    public static DisplayOption createOption(JSONObject json) {
        // A null json or one without an "option" object gives null.
        JSONObject option = json == null ? null : json.optJSONObject(KEY_OPTION);
        return option == null ? null : fromJson(option);
    }

    /**
     * @return the option of a campaign JSON, or the default option when it has none
     */
    public static DisplayOption parseOption(JSONObject json) {
        DisplayOption option = createOption(json);
        return option == null ? new DisplayOption() : option;
    }

    /**
     * Missing keys read as 0 or false. position and the two effects keep their defaults "center"
     * and "fade", and type falls back to POPUP.
     */
    private static DisplayOption fromJson(JSONObject json) {
        DisplayOption option = new DisplayOption();
        option.type = Type.fromString(json.optString("type"));
        option.widthInDp = json.optInt("width");
        option.heightInDp = json.optInt("height");
        option.paddingLeft = json.optInt("padding_left");
        option.paddingTop = json.optInt("padding_top");
        option.paddingRight = json.optInt("padding_right");
        option.paddingBottom = json.optInt("padding_bottom");
        option.position = json.optString("position", option.position);
        option.cornerType = json.optInt("corner_type");
        option.cornerRadius = (float) json.optDouble("corner_radius", 0);
        option.cardElevation = (float) json.optDouble("elevation", 0);
        option.hasCloseButton = json.optBoolean("close_button");
        option.closeButtonAppearTime = json.optLong("close_button_delay");
        // Without the key, color stays transparent. An unparsable colour string makes
        // Color.parseColor throw IllegalArgumentException, which is not caught here.
        if (json.has("color")) {
            option.color = Color.parseColor(json.optString("color"));
        }
        option.timeout = json.optLong("timeout");
        option.entryEffect = json.optString("entry_effect", option.entryEffect);
        option.exitEffect = json.optString("exit_effect", option.exitEffect);
        return option;
    }

    /**
     * Fills the screen's width.
     */
    public void setSizeHorizontal() {
        // Uses the system display metrics. For example, 1080 px wide at density 2.75 gives 392.7,
        // rounded to 393 dp.
        this.widthInDp = Math.round(Resources.getSystem().getDisplayMetrics().widthPixels / density());
    }

    /**
     * Fills the screen's height.
     */
    public void setSizeVertical() {
        // Same conversion for the height. It replaces any height the JSON gave.
        this.heightInDp = Math.round(Resources.getSystem().getDisplayMetrics().heightPixels / density());
    }

    /**
     * The close button shows at once.
     */
    public void setCloseButtonAppearTime() {
        this.closeButtonAppearTime = 0L;
    }

    public void setHasCloseButton() {
        this.hasCloseButton = true;
    }

    private static float density() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    private static int toPx(int dp) {
        // For example, 16 dp at density 2.5 gives 40 px. Every pixel getter goes through this.
        return Math.round(dp * density());
    }

    public Type getType() {
        return type;
    }

    /**
     * @return the Gravity of the position: top, bottom or center
     */
    public int getPosition() {
        // Case is ignored. Any value other than top or bottom centres the view.
        if ("top".equalsIgnoreCase(position)) {
            return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        }
        if ("bottom".equalsIgnoreCase(position)) {
            return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        }
        return Gravity.CENTER;
    }

    public int getWidthInDp() {
        return widthInDp;
    }

    public int getHeightInDp() {
        return heightInDp;
    }

    public int getWidthInPx() {
        return toPx(widthInDp);
    }

    public int getHeightInPx() {
        return toPx(heightInDp);
    }

    public int getPaddingLeftInPx() {
        return toPx(paddingLeft);
    }

    public int getPaddingTopInPx() {
        return toPx(paddingTop);
    }

    public int getPaddingRightInPx() {
        return toPx(paddingRight);
    }

    public int getPaddingBottomInPx() {
        return toPx(paddingBottom);
    }

    public int getCornerType() {
        return cornerType;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public float getCardElevation() {
        return cardElevation;
    }

    public boolean hasCloseButton() {
        return hasCloseButton;
    }

    public long getCloseButtonAppearTime() {
        return closeButtonAppearTime;
    }

    public int getColor() {
        return color;
    }

    public long getTimeout() {
        return timeout;
    }

    public Animation getEntryEffect(Context context) {
        return createEffect(entryEffect, true);
    }

    public Animation getExitEffect(Context context) {
        return createEffect(exitEffect, false);
    }

    /**
     * A fade, or a slide from or to the campaign's edge for "slide".
     */
    private Animation createEffect(String effect, boolean entering) {
        Animation animation;
        if ("slide".equalsIgnoreCase(effect)) {
            // Translation is relative to the view's own height, so -1 is one height above and 1 is
            // one height below. A "top" campaign slides in from above, any other from below.
            float edge = "top".equalsIgnoreCase(position) ? -1f : 1f;
            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, entering ? edge : 0f, Animation.RELATIVE_TO_SELF, entering ? 0f : edge);
        } else {
            animation = new AlphaAnimation(entering ? 0f : 1f, entering ? 1f : 0f);
        }
        animation.setDuration(ANIMATION_DURATION);
        // On exit, fillAfter keeps the view at its end state, faded out or off its edge, instead
        // of snapping back before it is removed.
        animation.setFillAfter(!entering);
        return animation;
    }

    @Override
    public String toString() {
        return "DisplayOption{type=" + type + ", width=" + widthInDp + ", height=" + heightInDp + ", position=" + position + '}';
    }

    /**
     * Reads must follow writeToParcel's order and types exactly. A field added to one must be
     * added to the other at the same place.
     */
    protected DisplayOption(Parcel in) {
        // valueOf takes the enum name writeToParcel wrote, not the JSON value.
        type = Type.valueOf(in.readString());
        widthInDp = in.readInt();
        heightInDp = in.readInt();
        paddingLeft = in.readInt();
        paddingTop = in.readInt();
        paddingRight = in.readInt();
        paddingBottom = in.readInt();
        position = in.readString();
        cornerType = in.readInt();
        cornerRadius = in.readFloat();
        cardElevation = in.readFloat();
        // The boolean travels as 1 or 0.
        hasCloseButton = in.readInt() == 1;
        closeButtonAppearTime = in.readLong();
        color = in.readInt();
        timeout = in.readLong();
        entryEffect = in.readString();
        exitEffect = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order the Parcel constructor reads it.
        dest.writeString(type.name());
        dest.writeInt(widthInDp);
        dest.writeInt(heightInDp);
        dest.writeInt(paddingLeft);
        dest.writeInt(paddingTop);
        dest.writeInt(paddingRight);
        dest.writeInt(paddingBottom);
        dest.writeString(position);
        dest.writeInt(cornerType);
        dest.writeFloat(cornerRadius);
        dest.writeFloat(cardElevation);
        dest.writeInt(hasCloseButton ? 1 : 0);
        dest.writeLong(closeButtonAppearTime);
        dest.writeInt(color);
        dest.writeLong(timeout);
        dest.writeString(entryEffect);
        dest.writeString(exitEffect);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DisplayOption> CREATOR = new Creator<DisplayOption>() {
        @Override
        public DisplayOption createFromParcel(Parcel in) {
            return new DisplayOption(in);
        }

        @Override
        public DisplayOption[] newArray(int size) {
            return new DisplayOption[size];
        }
    };
}
