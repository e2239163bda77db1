package com.lanravo.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.lanravo.fragment.base.BaseLanravoFragment;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoStyleManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * A fragment whose background follows the theme: the gradient, bundled image or theme image
 * that LanravoStyleManager gives.
 */
public class ThemeableFragment extends BaseLanravoFragment {

    private static final String TAG = "ThemeableFragment";

    /**
     * Held here because Picasso keeps only a weak reference to its targets.
     */
    private Target mBackgroundTarget;

    /**
     * Applies the theme background to the view with the given id inside aRoot.
     */
    public void setupBackground(View aRoot, int aBackgroundId) {
        final View view = aRoot.findViewById(aBackgroundId);
        Object background = LanravoStyleManager.getBackground(getActivity());

        if (background instanceof Drawable) {
            view.setBackground((Drawable) background);
        } else if (background instanceof Uri) {
            if (view instanceof ImageView) {
                Picasso.with(getActivity()).load((Uri) background).into((ImageView) view);
            } else {
                mBackgroundTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        ContraUtils.log(TAG, "w", "Could not load the theme background");
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                };
                Picasso.with(getActivity()).load((Uri) background).into(mBackgroundTarget);
            }
        }
    }
}
