/*
 * Shows a list of named counts. newInstance stores the map in the arguments, and onCreate reads it
 * back. onCreateView then turns it into one text row per entry, sorted by key, for a plain
 * ArrayAdapter. Keys the menu knows get readable names. With no map, or an empty one, the empty
 * text shows instead.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.BaseHomeFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lists the achievement counts the side menu passes (keyed by name, e.g. TROPHIES, CHAT, HELP),
 * each name with its count.
 */
public class AchievementsFragment extends BaseHomeFragment {

    private static final String ARG_COUNTS = AchievementsFragment.class.getName() + ".counts";

    private HashMap<String, Integer> mCounts;

    public static AchievementsFragment newInstance(HashMap<String, Integer> counts) {
        AchievementsFragment fragment = new AchievementsFragment();
        Bundle args = new Bundle();
        // The map is stored as a Serializable argument, so it comes back when the fragment is
        // recreated. A null map stays null and gives no rows.
        args.putSerializable(ARG_COUNTS, counts);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The cast is unchecked, because the bundle holds whatever newInstance put there.
            // Without that key, mCounts stays null.
            mCounts = (HashMap<String, Integer>) getArguments().getSerializable(ARG_COUNTS);
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_achievements_title);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_achievements, container, false);

        ListView list = byId(root, R.id.achievements_list);
        TextView empty = byId(root, R.id.achievements_empty);
        // When the adapter has no rows, the list hides and this text shows in its place.
        list.setEmptyView(empty);

        List<String> rows = new ArrayList<>();
        if (mCounts != null) {
            // Sorted by name so the order is stable.
            for (Map.Entry<String, Integer> entry : new TreeMap<>(mCounts).entrySet()) {
                // Each row fills the format with the readable name and the count, so HELP=4 gives
                // the Help name with 4. A null count prints as 0, so unboxing never fails.
                rows.add(getString(R.string.skz_achievements_row_fmt, getAchievementName(entry.getKey()),
                        entry.getValue() == null ? 0 : entry.getValue()));
            }
        }
        list.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.achievements_row, R.id.achievements_row_text, rows));

        return root;
    }

    /**
     * The readable name of a count key. Keys without a name of their own show as given.
     */
    private String getAchievementName(String aKey) {
        // The constant is compared first. CHAT maps to its string, while an unknown key such as
        // BADGES is shown as BADGES.
        if (MenuDrawerFragment.TROPHIES.equals(aKey)) {
            return getString(R.string.skz_achievements_trophies);
        } else if (MenuDrawerFragment.CHAT.equals(aKey)) {
            return getString(R.string.skz_achievements_chat);
        } else if (MenuDrawerFragment.HELP.equals(aKey)) {
            return getString(R.string.skz_achievements_help);
        }
        return aKey;
    }
}
