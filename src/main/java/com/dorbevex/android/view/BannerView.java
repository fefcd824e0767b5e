/*
 * Shows a banner campaign as a card holding a web view, added over the activity content with the
 * campaign's size, position, margins and corners, and animates it in and out. Each shown banner is
 * a new BannerView built for one activity and one display option. Closing plays that option's exit
 * effect, and when it ends the view hides itself and looks up the next banner campaign to show in
 * the same activity. A positive timeout on the display option closes the banner automatically.
 */
package com.dorbevex.android.view;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import com.norlenor.internal.FaInternalComponent;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.FAWebView;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.campaign.CampaignManager;
import com.dorbevex.android.internal.network.InAppTemplateManager;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.object.campaigns.option.DisplayOption;
import com.dorbevex.android.webview.CurrentCampaignAdapter;

public class BannerView extends CardView implements CurrentCampaignAdapter, Animation.AnimationListener, FaInternalComponent {
    private final Activity activity;
    private final DisplayOption option;
    private CampaignManager campaignManager;

    private BannerView(Activity activity, DisplayOption option) {
        super(activity);

        this.activity = activity;
        this.option = option;
        NorleNorInternal.componentInit(this);
    }

    @Override
    public void init(Hub hub) {
        // Called from the constructor when the SDK is initialised; the campaign lookups below
        // need it.
        this.campaignManager = new CampaignManager(hub);
    }

    @Override
    public Campaign.CampaignType getCampaignInAppType() {
        return Campaign.CampaignType.BANNER_VIEW;
    }

    @Override
    public String getCampaignIdentifier() {
        InAppTemplateCampaign campaign = this.campaignManager.getBannerCampaign();
        return campaign == null ? null : campaign.getIdentifier();
    }

    /**
     * Fills this card with a web view that takes the whole card, uses the option's colour as its
     * background and loads the campaign's index page.
     */
    private void setup(String indexUrl, DisplayOption displayOption) {
        final FAWebView webView = new FAWebView(this.getContext(), this);
        webView.setBackgroundColor(displayOption.getColor());
        webView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        webView.loadUrl(indexUrl);
        this.addView(webView);
    }

    /**
     * Does nothing when the manager has no banner campaign, so closing the last banner puts
     * nothing new on screen.
     */
    private void showBanner(Activity currentActivity) {
        InAppTemplateCampaign campaign = this.campaignManager.getBannerCampaign();
        if (campaign != null) {
            this.showBanner(currentActivity, campaign, InAppTemplateManager.getIndexUrl(campaign.getIdentifier()));
        }
    }

    private void showBanner(final Activity activity, final InAppTemplateCampaign campaign, final String indexUrl) {
        if (activity != null && campaign != null) {
            final DisplayOption displayOption = campaign.getOption();
            this.campaignManager.updateCampaign(campaign);
            final BannerView root = new BannerView(activity, displayOption);
            root.setup(indexUrl, displayOption);
            int width = displayOption.getWidthInPx();
            int height = displayOption.getHeightInPx();

            // A width or height below one pixel falls back to a default: width 0 and height 0 give
            // a banner as wide as the content area and as tall as its web view content.
            if (width < 1) {
                width = FrameLayout.LayoutParams.MATCH_PARENT;
            }

            if (height < 1) {
                height = FrameLayout.LayoutParams.WRAP_CONTENT;
            }

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
            layoutParams.gravity = displayOption.getPosition();

            // Corner radius is applied only for corner type 0; other corner types keep the card's
            // default corners.
            if (displayOption.getCornerType() == 0) {
                root.setRadius(displayOption.getCornerRadius());
            }

            // The option's padding values become outer margins of the banner within the content
            // area.
            layoutParams.setMargins(displayOption.getPaddingLeftInPx(), displayOption.getPaddingTopInPx(), displayOption.getPaddingRightInPx(), displayOption.getPaddingBottomInPx());
            activity.getWindow().addContentView(root, layoutParams);
            Animation entryAnimation = displayOption.getEntryEffect(activity);
            root.startAnimation(entryAnimation);

            // The timeout is in milliseconds; 0 or less means the banner stays until closed. The
            // Handler posts to the looper of the thread running this method.
            if (displayOption.getTimeout() > 0L) {
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        root.onClose();
                    }
                }, displayOption.getTimeout());
            }
        }
    }

    @Override
    public void onClose() {
        // Plays the exit effect of this banner's own option; the listener is attached here, so
        // onAnimationEnd follows this exit animation.
        Animation animation = this.option.getExitEffect(this.activity);
        this.startAnimation(animation);
        animation.setAnimationListener(this);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        // Hides the closed banner, then, unless the activity is finishing, shows the next banner
        // campaign as a new view in the same activity.
        this.setVisibility(View.GONE);
        if (this.activity != null && !this.activity.isFinishing()) {
            this.showBanner(this.activity);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
