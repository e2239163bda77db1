package com.lanravo.react;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.lanravo.util.ContraUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Makes SpotlightMaskedView available to the JS side as "SpotlightMaskedView", and passes the
 * JS side's touches on a spotlight to it.
 */
public class SpotlightMaskedViewManager extends ViewGroupManager<SpotlightMaskedView> {

    public static final String REACT_CLASS = "SpotlightMaskedView";
    private static final String TAG = "SpotlightMaskedViewManager";

    /**
     * Every spotlight this manager made that is still alive; React gives each its tag as the view id.
     */
    private static final List<WeakReference<SpotlightMaskedView>> sViews = new ArrayList<>();

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public SpotlightMaskedView createViewInstance(ThemedReactContext reactContext) {
        SpotlightMaskedView view = new SpotlightMaskedView(reactContext);
        synchronized (sViews) {
            sViews.add(new WeakReference<>(view));
        }
        return view;
    }

    /**
     * Space around the masked view in dp, under "top", "bottom", "left" and "right".
     */
    @ReactProp(name = "insets")
    public void setInsets(SpotlightMaskedView view, ReadableMap insets) {
        HashMap<String, Integer> values = new HashMap<>();
        if (insets != null) {
            for (String key : new String[] {"top", "bottom", "left", "right"}) {
                if (insets.hasKey(key) && !insets.isNull(key)) {
                    values.put(key, insets.getInt(key));
                }
            }
        }
        view.setInsets(values);
    }

    @ReactProp(name = "maskCornerRadius")
    public void setMaskCornerRadius(SpotlightMaskedView view, float radius) {
        view.setMaskCornerRadius(radius);
    }

    /**
     * The React tag of the view to spotlight.
     */
    @ReactProp(name = "maskRef", defaultInt = View.NO_ID)
    public void setMaskRef(SpotlightMaskedView view, int maskRef) {
        view.setMaskRef(maskRef);
    }

    /**
     * A touch the JS side saw on the spotlight with the given tag. A touch inside the hole is a
     * press on the masked view: the spotlight stops following it and the view is clicked. The
     * completion is called on the UI thread with whether the touch was inside the hole.
     */
    public static void onSpotlightMaskTouch(final int tag, final ReadableMap coordinates, final boolean isInsideHole, final Callback completion) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ContraUtils.log(TAG, "d", "Spotlight touch on " + tag + " at " + coordinates + ", inside: " + isInsideHole);
                SpotlightMaskedView spotlight = findView(tag);
                if (spotlight != null && isInsideHole) {
                    spotlight.stopRepeatingTask(false);
                    View masked = spotlight.getMaskedView();
                    if (masked != null) {
                        masked.performClick();
                    }
                }
                if (completion != null) {
                    completion.invoke(isInsideHole);
                }
            }
        });
    }

    private static SpotlightMaskedView findView(int tag) {
        synchronized (sViews) {
            Iterator<WeakReference<SpotlightMaskedView>> iterator = sViews.iterator();
            while (iterator.hasNext()) {
                SpotlightMaskedView view = iterator.next().get();
                if (view == null) {
                    iterator.remove();
                } else if (view.getId() == tag) {
                    return view;
                }
            }
        }
        return null;
    }
}
