package com.lanravo.fragment.MyAccountFragment;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;

import java.util.List;

/**
 * Rows of the account menu. Each item is a Pair of (title string resource, icon drawable
 * resource); the string resource also names the row for getHolderForItem.
 *
 * A row's itemView is a vertical LinearLayout whose only child, while closed, is the row itself
 * (account_item_background_container: icon and title). MyAccountFragment appends the
 * notifications dropdown to it as a second child and removes it again to close.
 */
public class AccountMenuRecyclerAdapter extends RecyclerView.Adapter<AccountMenuRecyclerAdapter.ViewHolder> {

    private final Context mContext;
    /**
     * The list given at construction, refilled on each swap: the fragment's click listener reads
     * the same list.
     */
    private final List<Pair<Integer, Integer>> mItems;
    /**
     * The holder currently bound to each title string resource.
     */
    private final SparseArray<ViewHolder> mHolders = new SparseArray<>();

    public AccountMenuRecyclerAdapter(Context context, List<Pair<Integer, Integer>> items) {
        mContext = context;
        mItems = items;
    }

    public void swapItems(List<Pair<Integer, Integer>> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * The holder showing the row titled by the given string resource, or null when that row is not
     * bound.
     */
    public ViewHolder getHolderForItem(int stringRes) {
        return mHolders.get(stringRes);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.account_menu_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Pair<Integer, Integer> item = mItems.get(position);
        int stringRes = item.first;

        if (holder.mItemStringRes != stringRes) {
            // The holder moves to another row: drop its old name and close anything opened under
            // the old row.
            forget(holder);
            LinearLayout itemView = (LinearLayout) holder.itemView;
            if (itemView.getChildCount() > 1) {
                itemView.removeViews(1, itemView.getChildCount() - 1);
            }
        }
        holder.mItemStringRes = stringRes;
        mHolders.put(stringRes, holder);

        holder.mTitle.setText(stringRes);
        holder.mIcon.setImageResource(item.second);
        GradientDrawable background = ThemeStyleManager.getBtnGradientTwo(mContext);
        if (background != null) {
            holder.mBackgroundContainer.setBackground(background);
        }
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        forget(holder);
        holder.mItemStringRes = 0;
    }

    @Override
    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }

    private void forget(ViewHolder holder) {
        if (holder.mItemStringRes != 0 && mHolders.get(holder.mItemStringRes) == holder) {
            mHolders.remove(holder.mItemStringRes);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout mBackgroundContainer;
        final ImageView mIcon;
        final TextView mTitle;
        int mItemStringRes;

        ViewHolder(View itemView) {
            super(itemView);
            mBackgroundContainer = itemView.findViewById(R.id.account_item_background_container);
            mIcon = itemView.findViewById(R.id.account_item_icon);
            mTitle = itemView.findViewById(R.id.account_item_title);
        }
    }
}
