package com.dorbevex.android.internal.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.dorbevex.android.R;
import com.dorbevex.android.internal.logger.Name;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.ClassicCampaign;
import com.dorbevex.android.internal.object.campaigns.EvaluationCampaign;
import com.dorbevex.android.internal.object.campaigns.content.CampaignButton;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.view.NativeInAppView;

/**
 * Shows a classic campaign with its title and buttons in a NativeInAppView, or an evaluation
 * campaign as its question followed by the positive or negative answer.
 */
public class DialogActivity extends FaBaseActivity {

    private static final Ln logger = new Ln(DialogActivity.class);
    /**
     * Key of the campaign's database id; only getIntent(Context, long) writes it.
     */
    private static final String EXTRA_CAMPAIGN_DATABASE_ID = "com.dorbevex.internal.CAMPAIGN_DATABASE_ID";

    private Campaign campaign;
    private CampaignButton buttonCampaignClicked;

    public static Intent getIntent(Context context, long databaseId) {
        Intent intent = new Intent(context, DialogActivity.class);
        intent.putExtra(EXTRA_CAMPAIGN_DATABASE_ID, databaseId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before any content is set, so it comes before the init
        // check and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Without the hub, database and logManager are unset, so nothing below can run.
        if (!hubInitialized) {
            finish();
            return;
        }
        // A missing extra reads as -1. Whatever the database returns for the id, anything but a
        // classic or evaluation campaign finishes the activity below.
        campaign = database.getCampaign(getIntent().getLongExtra(EXTRA_CAMPAIGN_DATABASE_ID, -1));
        if (campaign instanceof ClassicCampaign) {
            NativeInAppView view = new NativeInAppView(this, (ClassicCampaign) campaign);
            // The theme has no title bar, so the title goes above the text.
            ((TextView) view.findViewById(R.id.title_view)).setText(((ClassicCampaign) campaign).getTitle());
            setContentView(view);
        } else if (campaign instanceof EvaluationCampaign) {
            showEvaluation((EvaluationCampaign) campaign);
        } else {
            logger.d("No dialog campaign to show");
            finish();
            return;
        }
        // The early return skips this, so only a campaign that was laid out or shown as a dialog
        // is logged as displayed.
        logManager.log(Log.Type.AUTOMATIC, Name.AUTO_CAMPAIGN_DISPLAYED, campaign.getIdentifier());
    }

    /**
     * The positive and negative buttons log the press, then open a second dialog. Only the
     * positive answer gets a rate button. Dismiss and cancel finish at once.
     */
    private void showEvaluation(final EvaluationCampaign evaluation) {
        new AlertDialog.Builder(this)
                .setTitle(evaluation.getGlobalTitle())
                .setMessage(evaluation.getGlobalContents())
                .setPositiveButton(evaluation.getGlobalPos(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logManager.log(Log.Type.AUTOMATIC, Name.AUTO_CAMPAIGN_EVALUATION_BOOSTER_POS_PRESSED, evaluation.getIdentifier());
                        showAnswer(evaluation.getPosTitle(), evaluation.getPosContents(), evaluation.getPosDismiss(), evaluation);
                    }
                })
                .setNegativeButton(evaluation.getGlobalNeg(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logManager.log(Log.Type.AUTOMATIC, Name.AUTO_CAMPAIGN_EVALUATION_BOOSTER_NEG_PRESSED, evaluation.getIdentifier());
                        // Null rated: the negative answer has only its dismiss button.
                        showAnswer(evaluation.getNegTitle(), evaluation.getNegContents(), evaluation.getNegDismiss(), null);
                    }
                })
                .setNeutralButton(evaluation.getGlobalDismiss(), finishOnClick())
                .setOnCancelListener(finishOnCancel())
                .show();
    }

    /**
     * @param rated the campaign whose rate button opens its rate URL, null for no rate button
     */
    private void showAnswer(String title, String contents, String dismiss, final EvaluationCampaign rated) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(contents)
                .setNegativeButton(dismiss, finishOnClick())
                .setOnCancelListener(finishOnCancel());
        if (rated != null) {
            builder.setPositiveButton(rated.getPosRate(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    logManager.log(Log.Type.AUTOMATIC, Name.AUTO_CAMPAIGN_EVALUATION_BOOSTER_RATE_PRESSED, rated.getIdentifier());
                    try {
                        // ActivityNotFoundException comes when no app on the device handles the
                        // URL. It is caught so the activity still finishes.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rated.getPosRateUrl())));
                    } catch (android.content.ActivityNotFoundException e) {
                        logger.w("No activity to open " + rated.getPosRateUrl());
                    }
                    // Runs whether or not the URL opened, so the activity never outlives its last
                    // dialog.
                    finish();
                }
            });
        }
        builder.show();
    }

    /**
     * Every dialog's dismiss path ends the activity. There is no route back to the first question.
     */
    private DialogInterface.OnClickListener finishOnClick() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };
    }

    /**
     * Back or an outside touch ends the activity too.
     */
    private DialogInterface.OnCancelListener finishOnCancel() {
        return new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        };
    }

    /**
     * Records the button that closes the dialog; its action is logged when the dialog goes.
     */
    public void setButtonCampaignClicked(CampaignButton campaignButton) {
        this.buttonCampaignClicked = campaignButton;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onDestroy also runs after the early finishes in onCreate. Without the hub, logManager is
        // unset, and a null campaign has no identifier to log.
        if (hubInitialized && campaign != null) {
            // The chosen button's text is logged as the action before the dismissal is logged.
            // With no button recorded, only the dismissal is logged.
            if (buttonCampaignClicked != null) {
                java.util.Map<String, String> data = new java.util.HashMap<>();
                data.put("campaign_id", campaign.getIdentifier());
                data.put("action", buttonCampaignClicked.getText());
                logManager.log(Log.Type.AUTOMATIC, Name.AUTO_NAME_CAMPAIGN_ACTION, data);
            }
            logManager.log(Log.Type.AUTOMATIC, Name.AUTO_CAMPAIGN_DISMISSED, campaign.getIdentifier());
        }
    }
}
