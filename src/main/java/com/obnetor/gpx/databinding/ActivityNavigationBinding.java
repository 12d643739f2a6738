/*
 * Binds the navigation screen's layout to typed fields. inflate builds the view tree from the
 * activity_navigation layout and passes it to bind, which finds each required child by id and
 * stores it with the root FrameLayout. Callers use getRoot as the content view and the public
 * fields to reach the buttons, the maneuver text views and the map.
 */
package com.obnetor.gpx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnetor.gpx.R;

import org.maplibre.android.maps.MapView;

public final class ActivityNavigationBinding implements ViewBinding {
    public final Button btnClose;
    public final Button btnRecenter;
    public final Button btnStyle;
    public final TextView maneuverSub;
    public final TextView maneuverText;
    public final MapView mapView;
    private final FrameLayout rootView;

    private ActivityNavigationBinding(FrameLayout rootView, Button btnClose, Button btnRecenter, Button btnStyle, TextView maneuverSub, TextView maneuverText, MapView mapView) {
        this.rootView = rootView;
        this.btnClose = btnClose;
        this.btnRecenter = btnRecenter;
        this.btnStyle = btnStyle;
        this.maneuverSub = maneuverSub;
        this.maneuverText = maneuverText;
        this.mapView = mapView;
    }

    @Override
    public FrameLayout getRoot() {
        return this.rootView;
    }

    public static ActivityNavigationBinding inflate(LayoutInflater layoutInflater) {
        // With no parent, the layout's root layout params have no parent to be resolved against,
        // and the view stays detached.
        return inflate(layoutInflater, null, false);
    }

    public static ActivityNavigationBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        // Inflating with attachToParent false lets the parent supply only layout params. Adding is
        // then done by hand, so a true flag needs a non-null viewGroup or addView throws.
        View root = layoutInflater.inflate(R.layout.activity_navigation, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(root);
        }
        return bind(root);
    }

    public static ActivityNavigationBinding bind(View view) {
        // Tracks the id being looked up so a missing view can be reported by name
        int viewId = R.id.btn_close;
        Button btnClose = ViewBindings.findChildViewById(view, R.id.btn_close);
        if (btnClose != null) {
            viewId = R.id.btn_recenter;
            Button btnRecenter = ViewBindings.findChildViewById(view, R.id.btn_recenter);
            if (btnRecenter != null) {
                viewId = R.id.btn_style;
                Button btnStyle = ViewBindings.findChildViewById(view, R.id.btn_style);
                if (btnStyle != null) {
                    viewId = R.id.maneuver_sub;
                    TextView maneuverSub = ViewBindings.findChildViewById(view, R.id.maneuver_sub);
                    if (maneuverSub != null) {
                        viewId = R.id.maneuver_text;
                        TextView maneuverText = ViewBindings.findChildViewById(view, R.id.maneuver_text);
                        if (maneuverText != null) {
                            viewId = R.id.map_view;
                            MapView mapView = ViewBindings.findChildViewById(view, R.id.map_view);
                            if (mapView != null) {
                                // The cast needs the given view to be a FrameLayout; any other
                                // root type throws ClassCastException.
                                return new ActivityNavigationBinding((FrameLayout) view, btnClose, btnRecenter, btnStyle, maneuverSub, maneuverText, mapView);
                            }
                        }
                    }
                }
            }
        }
        // This is reached when a lookup returned null, and viewId still holds that first missing
        // id. For example, if btn_style is absent, the message names btn_style and the later views
        // are never searched.
        throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(viewId));
    }
}
