/*
 * Displays the current embedded campaign inside a card placed in an app layout, loading the
 * campaign's page into one web view that is reused for every campaign. The view looks for a
 * campaign when created, when a campaign-load broadcast arrives and after a campaign's exit
 * animation ends; with no campaign it hides itself. The broadcast receiver is registered at
 * construction and unregistered when the view leaves its window.
 */
package com.dorbevex.android.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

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
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.webview.CurrentCampaignAdapter;

public class EmbeddedView extends CardView implements CurrentCampaignAdapter, Animation.AnimationListener, FaInternalComponent {
    private static final Ln logger = new Ln(EmbeddedView.class);
    private FAWebView webView;
    /**
     * Display option of the last campaign set; null until a campaign is shown, and used by refresh
     * to tell whether something is on screen and by onClose for the exit effect.
     */
    private DisplayOption option;
    private CampaignManager campaignManager;

    /**
     * Used when the view is inflated from XML. init(Context) must run first because it creates the
     * receiver that registerToDownloadFinishedListener registers.
     */
    public EmbeddedView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.init(context);
        this.registerToDownloadFinishedListener(context);
        logger.d("EmbeddedView init");
    }

    private void init(Context context) {
        this.webView = new FAWebView(context, this);
        // The web view fills the card's width and takes the height of its page.
        this.webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        this.addView(this.webView);
        this.finishListener = new EmbeddedView.DownLoadFinishListener();

        // refresh needs campaignManager, which is set by init(Hub) during componentInit.
        NorleNorInternal.componentInit(this);
        this.refresh();
    }

    @Override
    public void init(Hub hub) {
        this.campaignManager = new CampaignManager(hub);
    }

    @Override
    public Campaign.CampaignType getCampaignInAppType() {
        return Campaign.CampaignType.EMBEDDED_VIEW;
    }

    @Override
    public String getCampaignIdentifier() {
        InAppTemplateCampaign campaign = this.campaignManager.getEmbeddedCampaign();
        return campaign == null ? null : campaign.getIdentifier();
    }

    /**
     * A campaign on screen is never replaced, so it stays until its exit animation sets the view
     * to GONE.
     */
    private void refresh() {
        if (this.option != null && this.getVisibility() == View.VISIBLE) {
            return;
        }

        // Once the view is GONE, whether after an exit animation or an empty lookup, this point is
        // reached again on the next call.
        InAppTemplateCampaign templateCampaign = this.campaignManager.getEmbeddedCampaign();
        if (templateCampaign != null) {
            logger.d("EmbeddedView Campaign found");
            this.setCampaign(templateCampaign, InAppTemplateManager.getIndexUrl(templateCampaign.getIdentifier()));
        } else {
            this.setVisibility(View.GONE);
            logger.d("EmbeddedView No campaign");
        }
    }

    /**
     * Loads the page into the existing web view rather than a new one, applies corners and
     * margins, and makes the view visible before starting the entry effect.
     */
    private void setCampaign(InAppTemplateCampaign templateCampaign, String indexUrl) {
        DisplayOption displayOption = templateCampaign.getOption();
        this.option = displayOption;
        this.webView.loadUrl(indexUrl);

        if (displayOption.getCornerType() == 0) {
            this.setRadius(displayOption.getCornerRadius());
        }

        // Full width and content height, with margins taken from the option's padding values.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(displayOption.getPaddingLeftInPx(), displayOption.getPaddingTopInPx(), displayOption.getPaddingRightInPx(), displayOption.getPaddingBottomInPx());
        this.setLayoutParams(layoutParams);

        this.setVisibility(View.VISIBLE);
        Animation entryAnimation = displayOption.getEntryEffect(this.getContext());
        this.startAnimation(entryAnimation);
    }

    @Override
    public void onClose() {
        Animation animation = this.option.getExitEffect(this.getContext());
        this.startAnimation(animation);
        animation.setAnimationListener(this);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        // After a close the view hides, so the refresh below passes its visibility check and looks
        // for the next embedded campaign.
        this.setVisibility(View.GONE);
        this.refresh();
    }

    /**
     * Refreshes on the campaign-load broadcast, so a view hidden for lack of a campaign can show
     * one once campaigns arrive.
     */
    private class DownLoadFinishListener extends BroadcastReceiver {

        public DownLoadFinishListener() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            logger.d("EmbeddedView DownLoadFinishListener received");
            EmbeddedView.this.refresh();
        }
    }

    private EmbeddedView.DownLoadFinishListener finishListener;

    /**
     * Registration errors are swallowed; the view then gets no refresh on campaign loads.
     */
    private void registerToDownloadFinishedListener(Context context) {
        try {
            IntentFilter intentFilter = new IntentFilter("com.dorbevex.prefs.LOAD_CAMPAIGNS_REQUEST_FINISHED");
            context.registerReceiver(this.finishListener, intentFilter);
            logger.d("EmbeddedView register");
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {

            // Uses the same context the receiver was registered with; unregisterReceiver throws
            // IllegalArgumentException for a receiver that is not registered, which the empty
            // catch absorbs, for example after a failed registration.
            this.getContext().unregisterReceiver(finishListener);
            logger.d("EmbeddedView Unregister");
        } catch (Exception e) {
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
