/*
 * Builds one slide from the index in its arguments. The index picks an image and a caption from
 * two parallel tables, so both tables must list the pages in the same order.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;

/**
 * One page of the intro slideshow: an image and its caption.
 */
public class ImageSlideFragment extends Fragment {

    private static final String ARG_INDEX = "slide_index";

    /**
     * One entry per page of FTUESlideFragment's pager, in page order.
     */
    private static final int[] SLIDE_IMAGES = {
            R.drawable.ftue_slide_1,
            R.drawable.ftue_slide_2,
            R.drawable.ftue_slide_3
    };
    /**
     * This table has the same length and order as SLIDE_IMAGES, so index 1 gives ftue_slide_2 with
     * caption 2.
     */
    private static final int[] SLIDE_CAPTIONS = {
            R.string.skz_ftue_slide_caption_1,
            R.string.skz_ftue_slide_caption_2,
            R.string.skz_ftue_slide_caption_3
    };

    /**
     * The index lives in the arguments, so a recreated page shows the same slide.
     */
    public static ImageSlideFragment newInstance(int index) {
        ImageSlideFragment fragment = new ImageSlideFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_slide, container, false);
        // The index must be 0, 1 or 2, the range both tables cover. Any other index makes the
        // lookup throw ArrayIndexOutOfBoundsException.
        int index = getArguments().getInt(ARG_INDEX);

        ImageView image = view.findViewById(R.id.ftue_slide_image);
        image.setImageResource(SLIDE_IMAGES[index]);
        TextView caption = view.findViewById(R.id.ftue_slide_caption);
        caption.setText(SLIDE_CAPTIONS[index]);
        return view;
    }
}
