/*
 * Base view holder for leaderboard rows, plus the inner player holder that draws each row.
 * Subclasses build their inner holders in init(). The base constructor calls init() and then, on
 * first use only, loads three colors into static fields shared by all holders. bindPlayer styles a
 * row from a Leaderboard.Player, its place and the prize list, and prepForHome and prepForCustom
 * resize or swap views for particular screens. Clicking a bound row or its arrow sends the
 * player's details to LanravoModule.
 */
package com.lanravo.leaderboard;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.ArrayRes;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.ProfileFragment;
import com.lanravo.model.Leaderboard;
import com.lanravo.react.LanravoModule;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.AvatarImageView;
import com.lanravo.widget.FontTextView;
import com.squareup.picasso.Picasso;

import java.util.List;

public abstract class LeaderboardViewHolder extends RecyclerView.ViewHolder {

    /**
     * Shared across every holder, with -1 meaning not yet loaded. As a color int, -1 is opaque
     * white, so a white resource value would simply be read again on each construction.
     */
    protected static int sItemBgColor = -1;
    protected static int sTextColorDark = -1;
    protected static int sTextColorUserRank = -1;


    public LeaderboardViewHolder(View itemView) {
        super(itemView);
        // init() runs here, inside the base constructor. A subclass field it assigns must have no
        // initializer, or that initializer would run afterwards and overwrite it. It also runs
        // before the shared colors below are loaded on first use.
        init();

        if(sItemBgColor == -1) {
            Resources res = itemView.getResources();
            sItemBgColor = res.getColor(R.color.leaderboard_item_bg);
            sTextColorDark = res.getColor(R.color.leaderboard_dark);
            sTextColorUserRank = res.getColor(R.color.leaderboard_user_rank);
        }
    }

    public abstract void init();
    public abstract void bind(LeaderboardAdapterItem aItem, String aUserId, @StringRes int aWinFmtRes, List<Leaderboard.Prize> prizes);
    public abstract void prepForHome();
    public abstract void prepForCustom();

    /**
     * A non-static inner class, so it can only be created through an enclosing
     * LeaderboardViewHolder, as the anonymous holder in SinglePlayerItem does in init(). It reads
     * the enclosing class's static colors.
     */
    public class LeaderboardPlayerHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        protected View mPlayerRow;
        protected View mRank;
        private String playerId;
        private String updatedDate;
        private AvatarImageView mAvatar;
        private FontTextView mWinnings;
        private FontTextView mWinningsZ;
        private TextView mName;
        private ImageView mRankBadge;
        private FontTextView mRankText;
        Leaderboard.Player mPlayer;
        private boolean mTypeZ;
        private @ArrayRes int mWinningsColors;
        private ViewGroup mPrizeGroup;
        private ImageView flagImage;
        private ImageView medalLogo;
        private TextView titleMedalCount;
        private int medalCount;
        private boolean isShow = false;
        private AlertDialog alert;
        private String formattedMedalCount;
        private String postfix;
        private final int kilo = 1000;
        private Uri flagUri;
        private Uri avatarUri;
        private Drawable medalDrawable;
        private RelativeLayout arrowLayout;
        private ImageButton arrowButton;
        private ImageView customFlagImage;
        private RelativeLayout medalLayout;
        private TextView eventScoreLabel;

        public LeaderboardPlayerHolder(View itemView, String aLeaderboardType) {
            super(itemView);
            mPlayerRow = ViewUtils.byId(itemView, R.id.item_background);
            mRank = ViewUtils.byId(itemView, R.id.skz_leader_rank);
            mRankBadge = ViewUtils.byId(itemView, R.id.skz_leader_rank_badge);
            mRankText = ViewUtils.byId(itemView, R.id.skz_leader_rank_text);
            mAvatar = ViewUtils.byId(itemView, R.id.skz_leader_avatar);
            mName = ViewUtils.byId(itemView, R.id.skz_leader_name);
            mPrizeGroup = ViewUtils.byId(itemView, R.id.skz_leaderboard_single_item_prize_group);
            mWinnings = ViewUtils.byId(itemView, R.id.skz_leader_winnings);
            mWinningsZ = ViewUtils.byId(itemView, R.id.skz_leader_z_win_icon);
            mWinningsZ.setText("\uD83C\uDD69");
            flagImage = ViewUtils.byId(itemView, R.id.skz_leader_flag);
            titleMedalCount = ViewUtils.byId(itemView, R.id.skz_leader_medal_count);
            medalLogo = ViewUtils.byId(itemView, R.id.skz_leader_medal_logo);
            arrowLayout = ViewUtils.byId(itemView, R.id.arrow_layout);
            arrowButton = ViewUtils.byId(itemView, R.id.arrow_image_button);
            customFlagImage = ViewUtils.byId(itemView, R.id.leader_custom_flag);
            medalLayout = ViewUtils.byId(itemView, R.id.medal_layer);
            eventScoreLabel = ViewUtils.byId(itemView, R.id.event_score_label);

            // Only the exact, case-sensitive type "Z" selects Z styling; any other value, null
            // included, is styled as cash. The choice is fixed per holder, while bindPlayer takes
            // its content-description label from leaderboard.isCash() instead.
            mTypeZ = "Z".equals(aLeaderboardType);
            if (mTypeZ)
            {
                mWinningsColors = R.array.z_gradient_colors;
            } else
            {
                mWinningsColors = R.array.cash_gradient_colors;
            }

            // The whole row opens player details, and bindPlayer attaches the same listener to the
            // arrow button.
            itemView.setOnClickListener(triggerPopupListener);

        }

        /**
         * Shared by the row and the arrow button. playerId is assigned in bindPlayer, so a click
         * before a bind sends nothing.
         */
        private View.OnClickListener triggerPopupListener = new View.OnClickListener()
        {

            @Override
            public void onClick(View v) {
                // Missing or empty player ids and rows named "OPEN" (any case) send nothing.
                if(playerId != null && !playerId.equals("") && !mName.getText().toString().equalsIgnoreCase("OPEN")) {
                    // Fields that are null on the player are left out of the map rather than put
                    // as null. medalCount is the value computed by the most recent bindPlayer.
                    WritableMap playerMap = new WritableNativeMap();
                    if (mPlayer != null) {
                        if (mPlayer.getUserId() != null) playerMap.putString("user_id", mPlayer.getUserId());
                        if (mPlayer.getPictureUrl() != null) playerMap.putString("avatar", mPlayer.getPictureUrl());
                        if (mPlayer.getName() != null) playerMap.putString("username", mPlayer.getName());
                        playerMap.putInt("medalCount", medalCount);
                    }

                    LanravoModule.getInstance().sendShowPlayerDetails(playerMap);
                }
            }
        };

        /**
         * Rows are recycled, so most visual properties are set in both branches of each choice to
         * keep the previous player's styling from showing through. The ids and player are stored
         * only at the end of the method.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public void bindPlayer(Leaderboard leaderboard, Leaderboard.Player aPlayer,
                               boolean isUser, @StringRes int aWinFmt, List<Leaderboard.Prize> prizes) {
            String leaderboardType = leaderboard.isCash() ? "CASH" : "Z";
            // Gives labels such as "CASH: league_3" for third place on a cash board.
            mPlayerRow.setContentDescription(leaderboardType  + ": league_" + aPlayer.getPlace());

            ImageView flagCustom = ViewUtils.byId(itemView,
                    R.id.leader_custom_flag);
            // Made visible again on every bind; the Z and cash branches below hide it where it
            // does not apply.
            mWinningsZ.setVisibility(View.VISIBLE);

            // Flags are loaded only when a URL exists. Otherwise any load for the row's previous
            // player is cancelled and the unknown flag shown.
            if(aPlayer.getFlagUrl() != null) {
                flagUri = Uri.parse(aPlayer.getFlagUrl());
                Picasso.with(flagImage.getContext()).load(flagUri)
                        .error(R.drawable.ic_flag_unknown).into(flagImage);
                Picasso.with(flagCustom.getContext()).load(flagUri)
                        .error(R.drawable.ic_flag_unknown).into(flagCustom);
            } else {
                Picasso.with(flagImage.getContext()).cancelRequest(flagImage);
                Picasso.with(flagCustom.getContext()).cancelRequest(flagCustom);
                flagImage.setImageResource(R.drawable.ic_flag_unknown);
                flagCustom.setImageResource(R.drawable.ic_flag_unknown);
            }

            if(aPlayer.getPictureUrl() != null) {
                avatarUri = Uri.parse(aPlayer.getPictureUrl());
            }

            // Default medal icon. The Z branch and then the user highlight may replace it before
            // it is applied once, after the highlight block.
            medalDrawable = medalLogo.getContext().getResources().getDrawable(R.drawable.leaderboard_medal_color);

            // Check to make sure the prizes list isn't empty at this index, set to 0 if it is
            float prize = 0;
            // Places are 1-based, so place 1 reads prizes[0]. Place 5 with three prizes fails the
            // check and keeps 0, which the branches below show as no prize.
            if(aPlayer.getPlace()-1 < prizes.size())
                prize = prizes.get(aPlayer.getPlace()-1).getAmount();

            // Z
            if (mTypeZ) {
                medalDrawable = medalLogo.getContext().getResources().getDrawable(R.drawable.leaderboard_medal_z);
                if(isUser) {
                    // The user's own row gets gradient 0, while other rows get the board's
                    // gradient array.
                    mWinningsZ.setGradient(0);
                } else {
                    mWinningsZ.setGradient(mWinningsColors);
                }

                if(prize != 0) {
                    mWinnings.setText(mWinnings.getResources().getString(R.string.skz_tournament_z, prize));
                } else {
                    mWinnings.setText(mWinnings.getResources().getString(R.string.skz_leaderboard_not_prize));
                    mWinningsZ.setVisibility(View.GONE);
                }

                // Cash
            } else {
                // With an empty prize list the whole prize group is hidden, and mWinningsZ keeps
                // the visibility set above unless the row is a placeholder.
                if(prizes.size() == 0){
                    mPrizeGroup.setVisibility(View.GONE);
                } else {
                    mPrizeGroup.setVisibility(View.VISIBLE);
                    mWinningsZ.setVisibility(View.GONE);

                    if(prize != 0) {
                        // Prizes above 1, such as 25.0, use the float-to-int string. A prize above
                        // 0 and up to 1, such as 0.5, uses the caller-supplied aWinFmt format.
                        if (prize > 1) {
                            mWinnings.setText(
                                    mWinnings.getResources().getString(R.string.skz_tournament_cash_prize_float_to_int, prize));
                        } else {
                            mWinnings.setText(mWinnings.getResources().getString(aWinFmt, prize));
                        }
                    } else {
                        mWinnings.setText(mWinnings.getResources().getString(R.string.skz_leaderboard_not_prize));
                    }

                }
            }


            // Set for both board types from the player's winnings; prepForCustom is what makes
            // this label visible.
            eventScoreLabel.setText(itemView.getContext().getString(R.string.skz_leaderboard_prize_z_fmt, aPlayer.getWinnings()));

            // A cash placeholder never shows the Z icon, including when the prize list is empty
            // and the cash branch left it visible.
            if( aPlayer instanceof PlaceholderPlayer && !mTypeZ){
                mWinningsZ.setVisibility(View.GONE);
            }

            // A placeholder row never gets the user highlight; it is styled as a plain row.
            if(isUser && !(aPlayer instanceof PlaceholderPlayer)) {
                itemView.setBackgroundResource(R.drawable.bg_rankings_highlight);
                mName.setTextColor(Color.WHITE);
                titleMedalCount.setTextColor(Color.WHITE);
                eventScoreLabel.setTextColor(Color.WHITE);
                mWinnings.setGradient(0);
                medalDrawable = medalLogo.getContext().getResources().getDrawable(R.drawable.leaderboard_medal_white);
            } else {
                itemView.setBackgroundColor(sItemBgColor);
                mName.setTextColor(sTextColorDark);
                eventScoreLabel.setTextColor(sTextColorDark);
                mWinnings.setGradient(mWinningsColors);
                // The medal count color comes from a resource here but is white in the highlight
                // branch, so both branches set it.
                titleMedalCount.setTextColor(titleMedalCount.getResources().getColor(R.color.z_bottom));
            }

            medalLogo.setImageDrawable(medalDrawable);

            // Rank styling is skipped entirely while the rank container is hidden. Places 1 to 3
            // show the badge at image level 1, 2 or 3, places 4 to 99 show a number on a circle,
            // and places of 100 and up show plain dark text.
            if(mRank.getVisibility() == View.VISIBLE) {
                if( aPlayer.getPlace() < 4){
                    mRankBadge.setImageLevel(aPlayer.getPlace());
                    mRankBadge.setVisibility(View.VISIBLE);

                    mRankText.setVisibility(View.GONE);
                    mRankText.setText("");
                    // Clears the text and background so that a recycled row which showed a number
                    // now shows only the badge.
                    mRankText.setBackground(null);
                } else if( aPlayer.getPlace() < 100) {
                    mRankBadge.setVisibility(View.GONE);
                    mRankText.setText(String.valueOf(aPlayer.getPlace()));
                    mRankText.setTextColor(isUser ? sTextColorUserRank : Color.WHITE);
                    mRankText.setBackgroundResource(isUser ? R.drawable.leaderboard_user_rank : R.drawable.score_bg_stream_circle);
                } else {
                    // For example, place 1234 has four digits and gets 12sp text.
                    if(String.valueOf(aPlayer.getPlace()).length() >= 4)
                    {   // Safety in case we get a number with 4 digits or more
                        mRankText.setTextSize(12);
                    }

                    mRankBadge.setVisibility(View.GONE);
                    mRankText.setText(String.valueOf(aPlayer.getPlace()));
                    mRankText.setTextColor(isUser ? sTextColorUserRank : mRankText.getResources().getColor(R.color.leaderboard_dark));
                    mRankText.setBackground(null);
                }

                if(isUser){
                    // The user's rank text has no shadow; other rows get a soft dark drop shadow.
                    mRankText.setShadowLayer(0,0,0,0);
                } else {
                    mRankText.setShadowLayer(2, 0, 1, 0x99000000);
                }

                mRankText.setVisibility(View.VISIBLE);
            }

            // Winnings are rounded up: 999.2 becomes 1000, crosses the threshold and shows as
            // "1.0k", while 42.1 becomes 43 and stays plain.
            medalCount = (int) Math.ceil(aPlayer.getWinnings());
            formattedMedalCount = String.valueOf(medalCount);
            postfix = "";
            // isShow makes showMedalTitle use the shortened text. Below 1000, formattedMedalCount
            // equals the plain count, so both of its branches show the same value, whatever isShow
            // was left as.
            if(medalCount >= kilo)
            {
                formattedMedalCount = formatMedalCount(medalCount);
                postfix = "k";
                isShow = true;
            }
            showMedalTitle();
            mName.setText(aPlayer.getName());
            mAvatar.setPlayerIdAndAvatar(aPlayer.getUserId(), aPlayer.getPictureUrl());
            arrowButton.setOnClickListener(triggerPopupListener);
            playerId = aPlayer.getUserId();
            updatedDate = aPlayer.getUpdatedDate();
            mPlayer = aPlayer;
        }

        /**
         * Divides by 1000 as a float and keeps the integer part plus one decimal digit by cutting
         * the string, without rounding: 12345 gives "12.345", which is cut to "12.3" and returned
         * as "12.3k". Float.toString output always contains a dot, so indexOf never returns -1
         * here.
         */
        public String formatMedalCount(int medalCount){
            String formattedString = String.valueOf(medalCount / (float) kilo);
            formattedString = formattedString.substring(0, formattedString.indexOf(".") + 2);
            return formattedString + "k";
        }

        /**
         * Alternates on isShow. After a bind of 1000 or more it shows the shortened text and
         * clears the flag; otherwise it shows the raw count and sets the flag.
         */
        public void showMedalTitle(){
            if(isShow)
            {
                titleMedalCount.setText(formattedMedalCount);
                isShow = false;
            }else {
                titleMedalCount.setText(String.valueOf(medalCount));
                isShow = true;
            }
        }

        /**
         * Shrinks the row for the home screen: a minimum width, a square rank area and avatar
         * sized from dimension resources, and smaller text. The arrow is made INVISIBLE rather
         * than GONE, so it keeps its space in the layout.
         */
        public void prepForHome() {
            Resources res = itemView.getResources();

            itemView.setMinimumWidth(res.getDimensionPixelSize(R.dimen.skz_leader_home_width));

            int badge = res.getDimensionPixelSize(R.dimen.skz_leader_home_player_badge);
            mRank.getLayoutParams().width = badge;
            mRank.getLayoutParams().height = badge;
            mRankText.setTextSize(18);

            int avatar = res.getDimensionPixelSize(R.dimen.skz_leader_home_player_avatar);
            mAvatar.getLayoutParams().width = avatar;
            mAvatar.getLayoutParams().height = avatar;

            mName.setTextSize(12);
            mWinnings.setTextSize(24);

            arrowLayout.setVisibility(View.INVISIBLE);
        }

        /**
         * Swaps the standard flag for the custom one, and the medal area and winnings text for the
         * event score label. bindPlayer makes mWinningsZ visible again and may hide it, so the
         * visibility set here holds only until the next bind.
         */
        public void prepForCustom() {
            customFlagImage.setVisibility(View.VISIBLE);
            flagImage.setVisibility(View.GONE);
            medalLayout.setVisibility(View.GONE);
            eventScoreLabel.setVisibility(View.VISIBLE);
            mWinnings.setVisibility(View.GONE);
            mWinningsZ.setVisibility(View.VISIBLE);
        }

        private LeaderboardPlayerHolder getSelf()
        {
            return this;
        }

        /**
         * Dismisses alert, then opens the bound player's profile. The cast requires the clicked
         * view's context to be a HomeActivity.
         */
        @Override
        public void onClick(View v)
        {
            alert.dismiss();
            if(playerId != null && !playerId.equalsIgnoreCase("")) {
                ((HomeActivity) v.getContext()).navigateTo(ProfileFragment.newInstance(playerId));
            }
        }

    }

}
