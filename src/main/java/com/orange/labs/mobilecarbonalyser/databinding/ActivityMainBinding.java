/*
 * Holds typed references to the views of the activity_main layout, plus the bound MainActivity
 * variable, and offers static factories that either inflate that layout or attach to a view
 * already inflated from it. The inflate overloads that take no component pass DataBindingUtil's
 * default component to the deprecated overloads. Those call ViewDataBinding.inflateInternal with
 * R.layout.activity_main, and bind goes through ViewDataBinding.bind in the same way. A concrete
 * subclass resolves the views and hands them to the protected constructor, and it implements
 * setMainActivity, whose stored value getMainActivity reads back.
 */
package com.orange.labs.mobilecarbonalyser.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.orange.labs.mobilecarbonalyser.R;
import com.orange.labs.mobilecarbonalyser.ui.MainActivity;

public abstract class ActivityMainBinding extends ViewDataBinding {
  @NonNull
  public final TextView CO2Title;

  /**
   * CO2Value is one of seven "Value" TextViews that the subclass rewrites on each rebind from the
   * view model's display strings; the Title TextViews, cards and images are only held as
   * references.
   */
  @NonNull
  public final TextView CO2Value;

  @NonNull
  public final RelativeLayout card1;

  @NonNull
  public final RelativeLayout card2;

  @NonNull
  public final RelativeLayout card3;

  @NonNull
  public final RelativeLayout card4;

  @NonNull
  public final TextView distanceTitle;

  @NonNull
  public final TextView distanceValue;

  @NonNull
  public final GridLayout gridLayout;

  @NonNull
  public final ImageView icCard1;

  @NonNull
  public final ImageView icCard2;

  @NonNull
  public final ImageView icCard3;

  @NonNull
  public final ImageView icCard4;

  @NonNull
  public final TextView kwhTitle;

  @NonNull
  public final TextView kwhValue;

  @NonNull
  public final TextView rechargingTitle;

  @NonNull
  public final TextView rechargingValue;

  @NonNull
  public final ImageView shiftProjectLink;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView tenTips;

  @NonNull
  public final ImageView title;

  @NonNull
  public final TextView todayTrafficTitle;

  @NonNull
  public final TextView todayTrafficValue;

  @NonNull
  public final TextView totalTrafficDateValue;

  @NonNull
  public final TextView totalTrafficTitle;

  @NonNull
  public final TextView totalTrafficValue;

  @NonNull
  public final ImageView trafficImageView;

  @NonNull
  public final ImageView tutoImageView;

  @Bindable
  protected MainActivity mMainActivity;

  /**
   * Stores each view exactly as given, with no null checks. Many parameters share the TextView
   * type, so a caller that swaps two arguments still compiles but wires the wrong view to a field.
   */
  protected ActivityMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView CO2Title, TextView CO2Value, RelativeLayout card1, RelativeLayout card2,
      RelativeLayout card3, RelativeLayout card4, TextView distanceTitle, TextView distanceValue,
      GridLayout gridLayout, ImageView icCard1, ImageView icCard2, ImageView icCard3,
      ImageView icCard4, TextView kwhTitle, TextView kwhValue, TextView rechargingTitle,
      TextView rechargingValue, ImageView shiftProjectLink, SwipeRefreshLayout swipeRefresh,
      TextView tenTips, ImageView title, TextView todayTrafficTitle, TextView todayTrafficValue,
      TextView totalTrafficDateValue, TextView totalTrafficTitle, TextView totalTrafficValue,
      ImageView trafficImageView, ImageView tutoImageView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.CO2Title = CO2Title;
    this.CO2Value = CO2Value;
    this.card1 = card1;
    this.card2 = card2;
    this.card3 = card3;
    this.card4 = card4;
    this.distanceTitle = distanceTitle;
    this.distanceValue = distanceValue;
    this.gridLayout = gridLayout;
    this.icCard1 = icCard1;
    this.icCard2 = icCard2;
    this.icCard3 = icCard3;
    this.icCard4 = icCard4;
    this.kwhTitle = kwhTitle;
    this.kwhValue = kwhValue;
    this.rechargingTitle = rechargingTitle;
    this.rechargingValue = rechargingValue;
    this.shiftProjectLink = shiftProjectLink;
    this.swipeRefresh = swipeRefresh;
    this.tenTips = tenTips;
    this.title = title;
    this.todayTrafficTitle = todayTrafficTitle;
    this.todayTrafficValue = todayTrafficValue;
    this.totalTrafficDateValue = totalTrafficDateValue;
    this.totalTrafficTitle = totalTrafficTitle;
    this.totalTrafficValue = totalTrafficValue;
    this.trafficImageView = trafficImageView;
    this.tutoImageView = tutoImageView;
  }

  /**
   * Implementations store the activity in mMainActivity and schedule a rebind; null is accepted.
   */
  public abstract void setMainActivity(@Nullable MainActivity mainActivity);

  /**
   * Returns whatever setMainActivity last stored, or null if it has never been called.
   */
  @Nullable
  public MainActivity getMainActivity() {
    return mMainActivity;
  }

  /**
   * Same as the four-argument form, using the app-wide default binding component.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The root and attachToRoot arguments are passed through to the layout inflation with
    // R.layout.activity_main.
    return ViewDataBinding.<ActivityMainBinding>inflateInternal(inflater, R.layout.activity_main, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent and no attaching, and uses the default component.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes root null and attachToRoot false, so the caller must add the returned root view to a
    // hierarchy itself.
    return ViewDataBinding.<ActivityMainBinding>inflateInternal(inflater, R.layout.activity_main, null, false, component);
  }

  /**
   * For a view that was already inflated from activity_main; uses the default component.
   */
  public static ActivityMainBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityMainBinding bind(@NonNull View view, @Nullable Object component) {
    // ViewDataBinding.bind returns the base type, so the cast relies on the view coming from
    // activity_main.
    return (ActivityMainBinding)bind(component, view, R.layout.activity_main);
  }
}
