/*
 * Shows a popup that explains one figure card. Card 1 is energy, card 2 is CO2, card 3 is phone
 * recharges, and any other index is the car-distance card. The card index and the total-or-daily
 * flag live in the fragment arguments, and the view model comes from the constructor or else from
 * the hosting MainActivity. onCreateView turns the model's display strings into HTML sentences,
 * inflates the total or daily layout, and sets the icon, background and texts. It then waits until
 * the icon is measured and adds a span to the second text based on the icon's width.
 */
package com.orange.labs.mobilecarbonalyser.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.DialogFragment
import com.orange.labs.mobilecarbonalyser.R
import com.orange.labs.mobilecarbonalyser.models.MainViewModel
import com.orange.labs.mobilecarbonalyser.utils.LeadingSpan

@Suppress("DEPRECATION")
class CardDialogFragment(indexCard: Int, isTotalTrafficToDisplay: Boolean, viewModel: MainViewModel?) : DialogFragment() {

    /**
     * The framework recreates a shown dialog with this constructor, after a rotation or a process
     * restore: the card then comes from the arguments and the figures from the activity.
     */
    constructor() : this(0, true, null)

    /**
     * init runs for both constructors, so the no-arg constructor writes index 0 and true here.
     * Left as is, those values give the distance card on the total-traffic layout. Keeping the
     * values in the bundle instead of in fields lets them outlive the fragment instance.
     */
    init {
        arguments = Bundle().apply {
            putInt("indexCard", indexCard)
            putBoolean("isTotalTrafficToDisplay", isTotalTrafficToDisplay)
        }
    }

    /**
     * These getters re-read the arguments bundle on every access instead of caching the values.
     * requireArguments throws if no bundle is set.
     */
    private val indexCard get() = requireArguments().getInt("indexCard")
    private val isTotalTrafficToDisplay get() = requireArguments().getBoolean("isTotalTrafficToDisplay")
    /**
     * The lookup is lazy, so the activity is only consulted on first use in onCreateView, once the
     * fragment is attached. The cast throws ClassCastException if the host is not a MainActivity.
     */
    private val viewModel by lazy { viewModel ?: (requireActivity() as MainActivity).viewModel }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var icon: Int
        var txt1: String
        var dailyTxt1: String
        var txt2: String

        // Each branch sets the icon and three strings. txt1 is used by the total layout, dailyTxt1
        // by the daily layout, and txt2 by both for the yearly sentence.
        when (indexCard) {
            1 -> {
                icon = R.drawable.ic_plug
                txt1 =  getString(R.string.card_kwh_total_traffic_text_1, viewModel.totalTrafficToDisplay, viewModel.kwhToDisplay)
                dailyTxt1 =  getString(R.string.card_kwh_daily_traffic_text_1, viewModel.todayTrafficToDisplay, viewModel.kwhToDisplay)
                txt2 = getString(R.string.card_kwh_text_2, viewModel.kwhAYearToDisplay)
            }
            2 -> {
                icon = R.drawable.ic_co2
                if(viewModel.co2EquivalentToDisplay.contains("kgCO2e")){
                    // The unit suffix is cut off and rebuilt as "&#160kg" so Html.fromHtml renders
                    // a non-breaking space between number and unit, e.g. "1.2 kgCO2e" becomes
                    // "1.2&#160kg".
                    txt1 = getString(R.string.card_co2_total_traffic_text_1, viewModel.kwhToDisplay, viewModel.co2EquivalentToDisplay.substringBefore(" kgCO2e") + "&#160kg")
                    dailyTxt1 =  getString(R.string.card_co2_daily_traffic_text_1, viewModel.kwhToDisplay, viewModel.co2EquivalentToDisplay.substringBefore(" kgCO2e")+"&#160kg")
                }else{
                    txt1 = getString(R.string.card_co2_total_traffic_text_1, viewModel.kwhToDisplay, viewModel.co2EquivalentToDisplay.substringBefore(" gCO2e") + "&#160g")
                    dailyTxt1 =  getString(R.string.card_co2_daily_traffic_text_1, viewModel.kwhToDisplay, viewModel.co2EquivalentToDisplay.substringBefore(" gCO2e")+"&#160g")
                }
                // The yearly CO2 value is parsed as a number, and a non-numeric string throws
                // NumberFormatException. Below 1000 it is shown rounded in grams. Otherwise it is
                // divided by 1000 and shown in kilograms, so 1840 becomes 1.84 and then
                // "2&#160kg".
                txt2 = if(viewModel.co2AYearToDisplay.toFloat() < 1000) {
                    getString(R.string.card_co2_text_2, String.format("%.0f", viewModel.co2AYearToDisplay.toFloat()) + "&#160g")
                } else {
                    getString(R.string.card_co2_text_2, String.format("%.0f", viewModel.co2AYearToDisplay.toDouble()/1000)+"&#160kg")
                }
            }
            3 -> {
                icon = R.drawable.ic_smartphone
                // The singular wording is chosen whenever the text contains "0 " or "1 " anywhere.
                // Only the part before the first space is passed to the string, so a value
                // starting "3 " takes the plural form with "3".
                txt1 = if(viewModel.rechargingEquivalentToDisplay.contains("0 ") || viewModel.rechargingEquivalentToDisplay.contains("1 ")) {
                    getString(R.string.card_recharging_total_traffic_singular_text_1, viewModel.kwhToDisplay, viewModel.rechargingEquivalentToDisplay.substringBefore(" "))
                } else {
                    getString(R.string.card_recharging_total_traffic_plural_text_1, viewModel.kwhToDisplay, viewModel.rechargingEquivalentToDisplay.substringBefore(" "))
                }
                dailyTxt1 =  if (viewModel.rechargingEquivalentToDisplay.contains("0 ") || viewModel.rechargingEquivalentToDisplay.contains("1 ")) {
                    getString(R.string.card_recharging_daily_traffic_singular_text_1, viewModel.kwhToDisplay, viewModel.rechargingEquivalentToDisplay.substringBefore(" "))
                } else {
                    getString(R.string.card_recharging_daily_traffic_plural_text_1, viewModel.kwhToDisplay, viewModel.rechargingEquivalentToDisplay.substringBefore(" "))
                }
                txt2 = getString(R.string.card_recharging_text_2, viewModel.rechargingAYearToDisplay)
            }
            else -> {
                icon = R.drawable.ic_car
                if (viewModel.co2EquivalentToDisplay.contains("kgCO2e")) {
                    // The singular wording is used when the distance text starts with '0'. The CO2
                    // unit is chosen the same way as for card 2. An empty distance string would
                    // make get(0) throw.
                    if (viewModel.distanceEquivalentToDisplay.get(0)=='0') {
                        txt1 = getString(R.string.card_km_total_traffic_singular_text_1, viewModel.co2EquivalentToDisplay.substringBefore(" kgCO2e")+"&#160kg", viewModel.distanceEquivalentToDisplay.substringBefore(" "))
                        dailyTxt1 = getString(R.string.card_km_daily_traffic_singular_text_1, viewModel.co2EquivalentToDisplay.substringBefore(" kgCO2e")+"&#160kg", viewModel.distanceEquivalentToDisplay.substringBefore(" "))
                    } else {
                        txt1 = getString(R.string.card_km_total_traffic_plural_text_1, viewModel.co2EquivalentToDisplay.substringBefore(" kgCO2e")+"&#160kg", viewModel.distanceEquivalentToDisplay.substringBefore(" "))
                        dailyTxt1 = getString(R.string.card_km_daily_traffic_plural_text_1, viewModel.co2EquivalentToDisplay.substringBefore(" kgCO2e")+"&#160kg", viewModel.distanceEquivalentToDisplay.substringBefore(" "))
                    }
                } else {
                    if (viewModel.distanceEquivalentToDisplay.get(0)=='0') {
                        txt1 = getString(R.string.card_km_total_traffic_singular_text_1, viewModel.co2EquivalentToDisplay.substringBefore(" gCO2e")+"&#160g", viewModel.distanceEquivalentToDisplay.substringBefore(" "))
                        dailyTxt1 = getString(R.string.card_km_daily_traffic_singular_text_1, viewModel.co2EquivalentToDisplay.substringBefore(" gCO2e")+"&#160g", viewModel.distanceEquivalentToDisplay.substringBefore(" "))
                    } else {
                        txt1 = getString(R.string.card_km_total_traffic_plural_text_1, viewModel.co2EquivalentToDisplay.substringBefore(" gCO2e")+"&#160g", viewModel.distanceEquivalentToDisplay.substringBefore(" "))
                        dailyTxt1 = getString(R.string.card_km_daily_traffic_plural_text_1, viewModel.co2EquivalentToDisplay.substringBefore(" gCO2e")+"&#160g", viewModel.distanceEquivalentToDisplay.substringBefore(" "))
                    }
                }
                // The yearly distance sentence does not depend on the kg/g or singular/plural
                // choices above.
                txt2 = getString(R.string.card_km_text_2, viewModel.kmAYearToDisplay)
            }
        }

        val view: View
        // The flag picks the whole layout, and further down it also picks the background drawable
        // and which first sentence is shown.
        if (isTotalTrafficToDisplay) {
            view = getLayoutInflater().inflate(R.layout.card_details_popup_total_traffic, null, false)
        } else {
            view = getLayoutInflater().inflate(R.layout.card_details_popup_daily_traffic, null, false)
        }
        // DialogFragment has already created its dialog before onCreateView is called, so the
        // dialog is non-null here. Clearing the window background leaves only the layout's own
        // drawable visible.
        dialog!!.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


        view.findViewById<ImageView>(R.id.iconPopupCard).setImageResource(icon)
        if(isTotalTrafficToDisplay) {
            view.findViewById<RelativeLayout>(R.id.relativeLayoutContainer).setBackground(AppCompatResources.getDrawable(getContext()!!, R.drawable.card_popup_shape_total_traffic))
        }else{
            view.findViewById<RelativeLayout>(R.id.relativeLayoutContainer).setBackground(AppCompatResources.getDrawable(getContext()!!, R.drawable.card_popup_shape_daily_traffic))
        }
        // The two-argument Html.fromHtml exists only from API 24, where flag 0 is the legacy mode.
        // Older versions use the one-argument form, which is deprecated and covered by the
        // class-level suppression. Parsing is what turns "&#160" into a non-breaking space.
        if (Build.VERSION.SDK_INT >= 24) {
            if(isTotalTrafficToDisplay) {
                view.findViewById<TextView>(R.id.text1PopupCard).setText(Html.fromHtml(txt1, 0))
            } else {
                view.findViewById<TextView>(R.id.text1PopupCard).setText(Html.fromHtml(dailyTxt1, 0))
            }
            view.findViewById<TextView>(R.id.text2PopupCard).setText(Html.fromHtml(txt2, 0))
        } else{
            if(isTotalTrafficToDisplay) {
                view.findViewById<TextView>(R.id.text1PopupCard).setText(Html.fromHtml(txt1))
            } else {
                view.findViewById<TextView>(R.id.text1PopupCard).setText(Html.fromHtml(dailyTxt1))
            }
            view.findViewById<TextView>(R.id.text2PopupCard).setText(Html.fromHtml(txt2))
        }
        val text2Card = view.findViewById<TextView>(R.id.text2PopupCard)
        val text = text2Card.text

        // The parsed text is copied into a SpannableString so a span can be attached to it later
        // without re-parsing.
        val string = SpannableString(text)
        val ivCardIcon = view.findViewById<ImageView>(R.id.iconPopupCard)
        // The icon width is only known once it has been measured
        ivCardIcon.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // The listener removes itself first, so the span is applied on the first draw
                    // only and not before every frame.
                    view.findViewById<ImageView>(R.id.iconPopupCard).viewTreeObserver.removeOnPreDrawListener(this)
                    val width = view.findViewById<ImageView>(R.id.iconPopupCard).measuredWidth
                    // The span covers the whole second text and is built from the icon's measured
                    // width minus 10. For example, a 90-pixel icon gives 80.
                    string.setSpan(LeadingSpan(3, width-10), 0, string.length, 0)
                    text2Card.text = string
                    // Returning true lets the current frame draw; the new text is applied on a
                    // following layout pass.
                    return true
                }
            })

        return view

    }

}
