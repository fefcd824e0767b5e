/*
 * Builds the on-screen container for an in-app campaign: an outer LinearLayout placed by gravity
 * and padding, holding a card that wraps a web view loading the campaign page. The campaign type
 * from the CurrentCampaignAdapter decides the backgrounds, and the display option decides size,
 * corners, elevation and entry effect. An optional close button is added to the card after a
 * delay, and taps on it are forwarded to the adapter's onClose.
 */
package com.dorbevex.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import com.dorbevex.android.FAWebView;
import com.dorbevex.android.R;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.option.DisplayOption;
import com.dorbevex.android.webview.CurrentCampaignAdapter;

public class InAppLayout extends LinearLayout {
    private final CurrentCampaignAdapter eventListener;
    private final FAWebView webView;
    /**
     * Set true only by the delayed task, after the close button has been added;
     * isCloseButtonVisible reports it.
     */
    private boolean closeButtonVisible = false;

    /**
     * The web view is created before createContentView, which configures it and places it in the
     * card, so the field must be set first.
     */
    public InAppLayout(Context context, boolean fullScreen, final DisplayOption displayOption, String indexUrl, CurrentCampaignAdapter eventListener) {
        super(context);
        this.setGravity(displayOption.getPosition());
        this.eventListener = eventListener;
        this.webView = new FAWebView(this.getContext(), this.eventListener);
        final CardView cardView = this.createContentView(this.eventListener.getCampaignInAppType(), indexUrl);
        cardView.setCardElevation(displayOption.getCardElevation());
        this.setupCardView(cardView, fullScreen, displayOption);
        this.addView(cardView);
        if (displayOption.hasCloseButton()) {
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    InAppLayout.this.showCloseButton(cardView);
                    InAppLayout.this.closeButtonVisible = true;
                }
            }, displayOption.getCloseButtonAppearTime());
        }

        Animation animation = displayOption.getEntryEffect(context);
        this.startAnimation(animation);
        // Padding on the outer layout, together with the gravity set above, offsets the card from
        // the chosen position.
        this.setPadding(displayOption.getPaddingLeftInPx(), displayOption.getPaddingTopInPx(), displayOption.getPaddingRightInPx(), displayOption.getPaddingBottomInPx());
    }

    private void showCloseButton(CardView cardView) {
        ImageView closeButton = this.createCloseButton();
        this.addCloseButton(closeButton, cardView);
    }

    /**
     * Full screen gives a card that matches this layout both ways and keeps default corners.
     * Otherwise the option's pixel width and height are used as given: 0 gives a zero-size card,
     * while -1 and -2 equal MATCH_PARENT and WRAP_CONTENT.
     */
    private void setupCardView(CardView cardView, boolean fullScreen, DisplayOption displayOption) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        if (!fullScreen) {
            layoutParams = new LinearLayout.LayoutParams(displayOption.getWidthInPx(), displayOption.getHeightInPx());
            if (displayOption.getCornerType() == 0) {
                cardView.setRadius(displayOption.getCornerRadius());
            }
        }

        cardView.setLayoutParams(layoutParams);
    }

    private CardView createContentView(Campaign.CampaignType campaignType, String indexUrl) {
        CardView cardView = new CardView(this.getContext());
        this.webView.setWebChromeClient(new WebChromeClient());
        this.webView.loadUrl(indexUrl);
        this.webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // URL campaigns get white backgrounds on the web view, card and this layout, template
        // campaigns get transparent ones, and other types keep the defaults.
        if (campaignType.equals(Campaign.CampaignType.IN_APP_URL)) {
            this.webView.setBackgroundColor(Color.WHITE);
            cardView.setCardBackgroundColor(Color.WHITE);
            cardView.setBackgroundColor(Color.WHITE);
            this.setBackgroundColor(Color.WHITE);
        } else if (campaignType.equals(Campaign.CampaignType.IN_APP_TEMPLATE)) {
            this.webView.setBackgroundColor(Color.TRANSPARENT);
            cardView.setCardBackgroundColor(Color.TRANSPARENT);
            cardView.setBackgroundColor(Color.TRANSPARENT);
            this.setBackgroundColor(Color.TRANSPARENT);
        }

        cardView.addView(this.webView);
        return cardView;
    }

    private ImageView createCloseButton() {
        ImageView closeButton = new ImageView(this.getContext());
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        closeButton.setLayoutParams(layoutParams);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // onClose is forwarded only when the layout's context is an Activity; otherwise
                // the tap does nothing.
                if (InAppLayout.this.getContext() instanceof Activity) {
                    InAppLayout.this.eventListener.onClose();
                }
            }
        });
        closeButton.setId(R.id.button);
        return closeButton;
    }

    public boolean isCloseButtonVisible() {
        return this.closeButtonVisible;
    }

    /**
     * Wraps the button in a full-width RelativeLayout laid over the card and pins it top right at
     * 120 by 120 pixels; these params replace those set in createCloseButton.
     */
    private void addCloseButton(ImageView closeButton, CardView cardView) {
        RelativeLayout relativeLayout = new RelativeLayout(this.getContext());
        ViewGroup.LayoutParams rlParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(120, 120);
        lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        lParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        closeButton.setLayoutParams(lParams);
        relativeLayout.addView(closeButton);
        cardView.addView(relativeLayout, rlParams);
    }

    public WebView getWebView() {
        return this.webView;
    }
}
