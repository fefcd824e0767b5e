/*
 * Connects the activity_main views to a MainActivity's view model: each rebind reads seven display
 * strings from mainActivity.getViewModel() and sets them on the matching value TextViews. Pending
 * work is a bitmask, mDirtyFlags, guarded by synchronized(this). setMainActivity ORs in 0x1 and
 * invalidateAll sets 0x2, and each then requests a rebind. executeBindings takes and clears the
 * mask, then writes the texts if either bit was set. The constructor maps the view tree into a
 * 29-slot array, passes the slots to the parent, clears tags and calls invalidateAll, so the first
 * pass always runs.
 */
package com.orange.labs.mobilecarbonalyser.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.orange.labs.mobilecarbonalyser.R;
import com.orange.labs.mobilecarbonalyser.ui.MainActivity;

public class ActivityMainBindingImpl extends ActivityMainBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // No included sub-layouts, so mapBindings resolves only views of this layout.
        sIncludes = null;
        // Maps view id to its slot in the bindings array. Slots 0 to 7 are absent: the constructor
        // reads them as the root layout and the seven value TextViews, whose tags it later clears.
        sViewsWithIds = new SparseIntArray();
        // Slot 8 is the swipeRefresh view that the constructor passes on.
        sViewsWithIds.put(R.id.swipe_refresh, 8);
        sViewsWithIds.put(R.id.title, 9);
        sViewsWithIds.put(R.id.trafficImageView, 10);
        sViewsWithIds.put(R.id.totalTrafficTitle, 11);
        sViewsWithIds.put(R.id.todayTrafficTitle, 12);
        sViewsWithIds.put(R.id.gridLayout, 13);
        sViewsWithIds.put(R.id.card_1, 14);
        sViewsWithIds.put(R.id.kwhTitle, 15);
        sViewsWithIds.put(R.id.ic_card_1, 16);
        sViewsWithIds.put(R.id.card_2, 17);
        sViewsWithIds.put(R.id.CO2Title, 18);
        sViewsWithIds.put(R.id.ic_card_2, 19);
        sViewsWithIds.put(R.id.card_3, 20);
        sViewsWithIds.put(R.id.rechargingTitle, 21);
        sViewsWithIds.put(R.id.ic_card_3, 22);
        sViewsWithIds.put(R.id.card_4, 23);
        sViewsWithIds.put(R.id.distanceTitle, 24);
        sViewsWithIds.put(R.id.ic_card_4, 25);
        sViewsWithIds.put(R.id.tenTips, 26);
        sViewsWithIds.put(R.id.shiftProjectLink, 27);
        sViewsWithIds.put(R.id.tutoImageView, 28);
    }
    // views
    @NonNull
    private final RelativeLayout mboundView0;

    public ActivityMainBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 29 slots covers indices 0 through 28, the highest slot used in sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 29, sIncludes, sViewsWithIds));
    }
    /**
     * Each cast index must agree with sViewsWithIds and with the parent constructor's parameter
     * order. For example, slot 18 (R.id.CO2Title) is first and slot 5 is CO2Value, second. A local
     * field count of 0 means no observable fields are tracked.
     */
    private ActivityMainBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[18]
            , (android.widget.TextView) bindings[5]
            , (android.widget.RelativeLayout) bindings[14]
            , (android.widget.RelativeLayout) bindings[17]
            , (android.widget.RelativeLayout) bindings[20]
            , (android.widget.RelativeLayout) bindings[23]
            , (android.widget.TextView) bindings[24]
            , (android.widget.TextView) bindings[7]
            , (android.widget.GridLayout) bindings[13]
            , (android.widget.ImageView) bindings[16]
            , (android.widget.ImageView) bindings[19]
            , (android.widget.ImageView) bindings[22]
            , (android.widget.ImageView) bindings[25]
            , (android.widget.TextView) bindings[15]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[21]
            , (android.widget.TextView) bindings[6]
            , (android.widget.ImageView) bindings[27]
            , (SwipeRefreshLayout) bindings[8]
            , (android.widget.TextView) bindings[26]
            , (android.widget.ImageView) bindings[9]
            , (android.widget.TextView) bindings[12]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[1]
            , (android.widget.ImageView) bindings[10]
            , (android.widget.ImageView) bindings[28]
            );
        // Only the root and the seven views written by executeBindings have their tags cleared
        // here.
        this.CO2Value.setTag(null);
        this.distanceValue.setTag(null);
        this.kwhValue.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.rechargingValue.setTag(null);
        this.todayTrafficValue.setTag(null);
        this.totalTrafficDateValue.setTag(null);
        this.totalTrafficValue.setTag(null);
        // Stores this binding on the root view so later lookups on that view find this instance.
        setRootTag(root);
        // Forces the first executeBindings to run even before any MainActivity is set, which gives
        // every value view null text.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Plain assignment rather than OR is enough because executeBindings tests both
                // bits together with the 0x3 mask.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit means a rebind is still owed; this binding has no child bindings to ask.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Any other variable id returns false and leaves the binding unchanged.
        boolean variableSet = true;
        // 1 is the id of the mainActivity variable
        if (1 == variableId) {
            setMainActivity((MainActivity) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setMainActivity(@Nullable MainActivity MainActivity) {
        // The field is written before the flag is set, so a rebind that sees 0x1 reads the new
        // activity.
        this.mMainActivity = MainActivity;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Notifies listeners of the @Bindable mainActivity property, then schedules
        // executeBindings.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so field changes never trigger a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The snapshot and clear happen under the lock, so a flag set while bindings run survives
        // for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String mainActivityViewmodelDistanceEquivalentToDisplay = null;
        java.lang.String mainActivityViewmodelTodayTrafficToDisplay = null;
        com.orange.labs.mobilecarbonalyser.ui.MainActivity mainActivity = mMainActivity;
        java.lang.String mainActivityViewmodelRechargingEquivalentToDisplay = null;
        com.orange.labs.mobilecarbonalyser.models.MainViewModel mainActivityViewmodel = null;
        java.lang.String mainActivityViewmodelKwhToDisplay = null;
        java.lang.String mainActivityViewmodelCo2EquivalentToDisplay = null;
        java.lang.String mainActivityViewmodelLastInitDatePrefsToDisplay = null;
        java.lang.String mainActivityViewmodelTotalTrafficToDisplay = null;

        // True when the activity changed (0x1) or everything was invalidated (0x2). For example,
        // after setMainActivity, 0x1 & 0x3 = 0x1, which is nonzero.
        if ((dirtyFlags & 0x3L) != 0) {

                // A null activity, or a null view model, leaves all seven strings null, and those
                // nulls are then written to the views.
                if (mainActivity != null) {
                    // read mainActivity.viewmodel
                    mainActivityViewmodel = mainActivity.getViewModel();
                }


                if (mainActivityViewmodel != null) {
                    // read mainActivity.viewmodel.distanceEquivalentToDisplay
                    mainActivityViewmodelDistanceEquivalentToDisplay = mainActivityViewmodel.getDistanceEquivalentToDisplay();
                    // read mainActivity.viewmodel.todayTrafficToDisplay
                    mainActivityViewmodelTodayTrafficToDisplay = mainActivityViewmodel.getTodayTrafficToDisplay();
                    // read mainActivity.viewmodel.rechargingEquivalentToDisplay
                    mainActivityViewmodelRechargingEquivalentToDisplay = mainActivityViewmodel.getRechargingEquivalentToDisplay();
                    // read mainActivity.viewmodel.kwhToDisplay
                    mainActivityViewmodelKwhToDisplay = mainActivityViewmodel.getKwhToDisplay();
                    // read mainActivity.viewmodel.co2EquivalentToDisplay
                    mainActivityViewmodelCo2EquivalentToDisplay = mainActivityViewmodel.getCo2EquivalentToDisplay();
                    // read mainActivity.viewmodel.lastInitDatePrefsToDisplay
                    mainActivityViewmodelLastInitDatePrefsToDisplay = mainActivityViewmodel.getLastInitDatePrefsToDisplay();
                    // read mainActivity.viewmodel.totalTrafficToDisplay
                    mainActivityViewmodelTotalTrafficToDisplay = mainActivityViewmodel.getTotalTrafficToDisplay();
                }
        }
        // Same test as above, so the texts are written exactly when the strings were read.
        if ((dirtyFlags & 0x3L) != 0) {

            TextViewBindingAdapter.setText(this.CO2Value, mainActivityViewmodelCo2EquivalentToDisplay);
            TextViewBindingAdapter.setText(this.distanceValue, mainActivityViewmodelDistanceEquivalentToDisplay);
            TextViewBindingAdapter.setText(this.kwhValue, mainActivityViewmodelKwhToDisplay);
            TextViewBindingAdapter.setText(this.rechargingValue, mainActivityViewmodelRechargingEquivalentToDisplay);
            TextViewBindingAdapter.setText(this.todayTrafficValue, mainActivityViewmodelTodayTrafficToDisplay);
            TextViewBindingAdapter.setText(this.totalTrafficDateValue, mainActivityViewmodelLastInitDatePrefsToDisplay);
            TextViewBindingAdapter.setText(this.totalTrafficValue, mainActivityViewmodelTotalTrafficToDisplay);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): mainActivity
        flag 1 (0x2L): null
    flag mapping end*/
}
