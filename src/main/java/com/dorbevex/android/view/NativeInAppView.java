/*
 * Builds the native dialog content for a classic campaign from the in_app_dialog layout: the
 * campaign text, a dismiss button and up to two campaign buttons, each tied to the hosting
 * DialogActivity.
 */
package com.dorbevex.android.view;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbevex.android.R;
import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.object.campaigns.ClassicCampaign;
import com.dorbevex.android.internal.object.campaigns.content.CampaignButton;

import java.util.ArrayList;
import java.util.List;

public class NativeInAppView extends LinearLayout {
    public NativeInAppView(final DialogActivity activity, ClassicCampaign classicCampaign) {
        super(activity);

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        layoutInflater.inflate(R.layout.in_app_dialog, this, true);
        TextView contentView = (TextView) this.findViewById(R.id.content_view);
        LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.layout_button_containter);

        contentView.setText(classicCampaign.getText());
        List<CampaignButton> buttons = classicCampaign.getCampaignButtons();
        int size = buttons.size();
        // Buttons stack vertically when the campaign has two or more, and sit side by side for
        // zero or one.
        linearLayout.setOrientation(size > 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

        Button closeButton = (Button) this.findViewById(R.id.button1);
        closeButton.setVisibility(VISIBLE);
        closeButton.setText(classicCampaign.getDismissButtonText());
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });

        List<Button> buttonList = new ArrayList<>();
        buttonList.add((Button) this.findViewById(R.id.button2));
        buttonList.add((Button) this.findViewById(R.id.button3));

        // At most two campaign buttons fit into the slots button2 and button3; with three buttons,
        // min(3, 2) = 2 are shown and the third is ignored.
        for (int i = 0; i < Math.min(size, 2); ++i) {
            Button button = buttonList.get(i);
            button.setVisibility(VISIBLE);
            final CampaignButton campaignButton = buttons.get(i);
            button.setText(buttons.get(i).getText());
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click is recorded on the activity before it finishes; finish() does not
                    // stop this handler, so the button's action still runs with the activity
                    // afterwards.
                    activity.setButtonCampaignClicked(campaignButton);
                    activity.finish();
                    campaignButton.doAction(activity);
                }
            });
        }

    }
}
