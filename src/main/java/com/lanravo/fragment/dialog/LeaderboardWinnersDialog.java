/*
 * Shows a fullscreen overlay with a leaderboard's final results: the top three players with prize
 * and winnings, plus a separate row for the current user when ranked below third. The Leaderboard
 * arrives as a parcelable argument through newInstance and is read in onCreate. onCreateView picks
 * a layout by whether any prizes exist, then fills each row through bindPlayer using parallel
 * arrays of view ids. The view built there is kept in rootView so the share button can save a JPEG
 * screenshot of it to external storage and send it through a share chooser. The done button
 * dismisses the dialog and asks the leaderboard fragment to reload.
 */
package com.lanravo.fragment.dialog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.LeaderboardFragment;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.Leaderboard;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.ViewUtils;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;
import com.lanravo.widget.FontTextView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LeaderboardWinnersDialog extends OverlayDialogFragment {

	private static final String ARG_LEADERBOARD = ".leaderboardParcel";

	/**
	 * Divider ids for the three podium rows, indexed like PLAYER_VIEWS; a divider is hidden
	 * together with its empty row.
	 */
	private static final int[] DIVIDER_VIEWS = {R.id.skz_divider_1, R.id.skz_divider_2, R.id.skz_divider_3};

	/**
	 * Every row array keeps the same slot order that bindPlayer reads: 0 name, 1 avatar, 2 flag, 3
	 * prize, 4 Z-or-medal icon, 5 winnings, 6 row background.
	 */
	private static final int[] PLAYER_1_VIEWS = {R.id.skz_leader_winner_1_name, R.id.skz_leader_winner_1_avatar,
			R.id.skz_leader_winner_1_flag, R.id.skz_leader_winner_1_prize,
			R.id.z_or_medal_1, R.id.skz_leader_winner_1_winnings,
			R.id.skz_leader_winner_1_bg};

	private static final int[] PLAYER_2_VIEWS = { R.id.skz_leader_winner_2_name,
			R.id.skz_leader_winner_2_avatar, R.id.skz_leader_winner_2_flag,
			R.id.skz_leader_winner_2_prize,
			R.id.z_or_medal_2, R.id.skz_leader_winner_2_winnings,
			R.id.skz_leader_winner_2_bg};

	private static final int[] PLAYER_3_VIEWS = {R.id.skz_leader_winner_3_name, R.id.skz_leader_winner_3_avatar,
	 		R.id.skz_leader_winner_3_flag, R.id.skz_leader_winner_3_prize,
			R.id.z_or_medal_3, R.id.skz_leader_winner_3_winnings,
			R.id.skz_leader_winner_3_bg};

	/**
	 * The user's row has only six slots and no background at index 6, so bindPlayer checks the
	 * length before touching that slot.
	 */
	private static final int[] PLAYER_USER_VIEWS = { R.id.skz_leader_winner_user_name,
			R.id.skz_leader_winner_user_avatar, R.id.skz_leader_winner_user_flag,
			R.id.skz_leader_winner_user_prize,
			R.id.z_or_medal, R.id.skz_leader_winner_user_winnings};

	/**
	 * Indexed by podium position 0 to 2; both loops in onCreateView stop at 3 to match these three
	 * entries.
	 */
	private static final int[][] PLAYER_VIEWS = { PLAYER_1_VIEWS,
			PLAYER_2_VIEWS, PLAYER_3_VIEWS };

	/**
	 * Set once in onCreate from the leaderboard; it chooses the Z strings and gradients over the
	 * cash ones in the title and in bindPlayer.
	 */
	private boolean mIsTypeZ;
	private Leaderboard mLeaderboard;
	/**
	 * Holds the view built by onCreateView so mShareListener can screenshot it; it stays null
	 * until that method has run.
	 */
	private View rootView = null;

	public static LeaderboardWinnersDialog newInstance(Leaderboard aLeaderboard) {
		LeaderboardWinnersDialog dialog = new LeaderboardWinnersDialog();
		// The empty Bundle is set first so that getArguments() on the next line is non-null.
		dialog.setArguments(new Bundle());
		dialog.getArguments().putParcelable(ARG_LEADERBOARD, aLeaderboard);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullscreen(true);
		// Requires a fragment made through newInstance, because mLeaderboard is used without a
		// null check here and in onCreateView.
		mLeaderboard = getArguments().getParcelable(ARG_LEADERBOARD);
		mIsTypeZ = mLeaderboard.isZ();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Check to see if this leaderboard has prizes.
		if (mLeaderboard.getPrizes().size() >= 1) {
			// Display a layout with a list of prizes and player in them.
			rootView = inflater.inflate(R.layout.fragment_leaderboard_winners, container, false);
			TextView title = byId(rootView, R.id.skz_leader_winners_title);
			String results = getString(mIsTypeZ ? R.string.skz_leaderboard_z_type
							: R.string.skz_leaderboard_cash_type);

			// In virtual-currency-only mode the title is a fixed text and the Z/cash type is not
			// shown.
			if (!LanravoPreferences.instance(getContext()).isVirtualCurrencyOnly()) {
				title.setText(getString(R.string.skz_leader_winners_results, results));
			} else {
				title.setText("LEAGUE");
			}

			// Only a user placed fourth or lower gets the separate row; a top-three user is shown
			// in a podium row and highlighted there by bindPlayer.
			if (mLeaderboard.getPlayer() != null && mLeaderboard.getPlayer().getPlace() > 3) {
				byId(rootView, R.id.skz_leader_user_not_top_three).setVisibility(View.VISIBLE);

				Leaderboard.Prize playerPrize = null;
				// Place is 1-based and the prize list is 0-based, so place 5 reads index 4. A
				// place past the end gets no prize; for example, place 12 with 10 prizes binds a
				// null prize and leaves the prize view as inflated.
				if (mLeaderboard.getPlayer().getPlace() <= mLeaderboard.getPrizes().size()) {
					playerPrize = mLeaderboard.getPrizes().get(mLeaderboard.getPlayer().getPlace() - 1);
				}

				bindPlayer(rootView, PLAYER_USER_VIEWS, mLeaderboard.getPlayer(),
						playerPrize);

				TextView rankText = byId(rootView, R.id.skz_leaderboard_winner_rank);

				int rank = mLeaderboard.getPlayer().getPlace();
				String rankString = Integer.toString(rank);
				// The spans start at the length of the bare number, so they cover only the text
				// after the digits. For rank 23 the digits are "23", and the spans run from index
				// 2 to the end. Ranks of 100 and above show the digits alone.
				if(rank < 100) {
					String place = Leaderboard.getPlaceString(getActivity(), rank).toUpperCase();
					SpannableStringBuilder bldr = new SpannableStringBuilder(place);
					bldr.setSpan(new SuperscriptSpan(), rankString.length(), bldr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					bldr.setSpan(new RelativeSizeSpan(0.33f), rankString.length(), bldr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					rankText.setText(bldr);
				} else {
					rankText.setText(rankString);
				}
			}
		} else {
			// Display layout without prizes.
			rootView = inflater.inflate(R.layout.fragment_leaderboard_winners_no_prizes,
					container, false);
		}

		// Top players fill the podium rows in order, and row i gets prize i only when the prize
		// list is long enough. With no prizes the rows still bind, but without prize text.
		List<Leaderboard.Player> topPlayers = mLeaderboard.getTopPlayers();
		int i;
		for(i = 0; i < topPlayers.size() && i < 3; i++) {
			Leaderboard.Prize prize = null;
			if(mLeaderboard.getPrizes().size() > i) {
				prize = mLeaderboard.getPrizes().get(i);
			}

			bindPlayer(rootView, PLAYER_VIEWS[i], topPlayers.get(i), prize);
		}

		// i carries on from the loop above. With two top players, only the third row's background
		// (index 6) and its divider are hidden.
		for(;i < 3; i++) {
			ViewUtils.byId(rootView, PLAYER_VIEWS[i][6]).setVisibility(View.GONE);
			ViewUtils.byId(rootView, DIVIDER_VIEWS[i]).setVisibility(View.GONE);
		}

		// Both layouts are bound here, whichever one was inflated, so each layout must contain the
		// done and share ids.
		ViewUtils.byIdWithClick(rootView, R.id.skz_leader_winners_done, mDoneListener);
		ViewUtils.byIdWithClick(rootView, R.id.share, mShareListener);

		return rootView;
	}

	/**
	 * Fills one row from a player and an optional prize, and leaves the row as inflated when the
	 * player is null. The row counts as the current user's when the user ids match. In that case
	 * its gradients are given 0, a podium row gets the highlight background, and the medal turns
	 * white.
	 */
	private void bindPlayer(View aView, int[] aViewsArray, Leaderboard.Player aPlayer, Leaderboard.Prize aPrize) {
		if (aPlayer != null) {
			boolean isUser = false;

			if (mLeaderboard.getPlayer() != null && aPlayer.getUserId().equals(mLeaderboard.getPlayer().getUserId())) {
				isUser = true;
			}

			((TextView) byId(aView, aViewsArray[0])).setText(aPlayer.getName());

			// The avatar and flag load only when a URL is present. If the flag fails to load,
			// Picasso shows the unknown-flag drawable.
			if (aPlayer.getPictureUrl() != null) {
				ImageView avatar = byId(aView, aViewsArray[1]);
				Picasso.with(getActivity()).load(aPlayer.getPictureUrl()).fit().into(avatar);
			}

			if (aPlayer.getFlagUrl() != null) {
				ImageView flag = byId(aView, aViewsArray[2]);
				Picasso.with(getActivity()).load(aPlayer.getFlagUrl())
						.error(R.drawable.ic_flag_unknown).into(flag);
			}

			if (aPrize != null) {
				FontTextView prize = byId(aView, aViewsArray[3]);

				if (isUser) {
					prize.setGradient(0);

					View bg = aView.findViewById(aViewsArray[5]);
					int t = bg.getPaddingTop();
					int l = bg.getPaddingLeft();
					int b = bg.getPaddingBottom();
					int r = bg.getPaddingRight();
					bg.setPadding(l, t, r, b);

					// The highlight applies only to prize places 1 to 3, and only to arrays with a
					// background slot, which means the podium rows.
					if (aPrize.getPlace() <= 3 && aViewsArray.length > 6) {
						View v = aView.findViewById(aViewsArray[6]);
						v.setBackgroundResource(R.drawable.bg_rankings_highlight);
					}
				}

				// For the user's row this keeps the 0 set above instead of the gradient array.
				if (mIsTypeZ) {
					// The user's row stays without the gradient, as set above
					prize.setGradient(isUser ? 0 : R.array.z_gradient_colors);
					String prizeText = String.format(Locale.getDefault(), "%s%s", ThemeStyleManager.getPracticeCurrencyString(getContext()), getString(R.string.skz_leaderboard_prize_z_fmt, aPrize.getAmount()));
					prize.setText(prizeText);
				} else if (aPrize.getAmount() - (int)aPrize.getAmount() != 0) {
					prize.setText(getString(R.string.skz_leader_winnings_cash_fmt, aPrize.getAmount()));
				} else {
					prize.setText(getString(R.string.skz_leaderboard_prize_cash_fmt, aPrize.getAmount()));
				}
			}

			ImageView zOrMedal = byId(aView, aViewsArray[4]);
			FontTextView winnings = byId(aView, aViewsArray[5]);

			// When the winnings lookup yields null, both the icon and the winnings stay as
			// inflated.
			if(winnings != null) {
				if(mIsTypeZ){
					winnings.setGradient(R.array.z_gradient_colors);

					winnings.setText(getString(R.string.skz_leaderboard_prize_z_fmt,
							aPlayer.getWinnings()));
				} else {
					winnings.setGradient(R.array.cash_gradient_colors);

					float nonZeroWinnings = aPlayer.getWinnings();
					// Cash winnings strictly between 0 and 1 are shown as 1, so 0.25 displays as
					// 1. Zero and larger values pass through unchanged.
					if (0 < nonZeroWinnings && nonZeroWinnings < 1) {
						nonZeroWinnings = 1;
					}

					winnings.setText(getString(R.string.skz_leaderboard_prize_z_fmt,
							nonZeroWinnings));

					zOrMedal.setBackgroundResource(R.drawable.leaderboard_medal_color);
				}

				// This runs after the type branch, so for the user's row it replaces the gradient
				// and the medal set above, for both Z and cash.
				if (isUser) {
					winnings.setGradient(0);
					zOrMedal.setBackgroundResource(R.drawable.leaderboard_medal_white);
				}
			}
		}
	}

	/**
	 * Take a screenshot of this view and save it to external storage.
	 * @param view the view that contains what to take a screenshot of.
	 */
	private void takeScreenshot(View view) {
		// Reads R.id.root_view inside the given view through its drawing cache. The bitmap is
		// written at JPEG quality 100 to a fixed file name, which replaces any earlier shot.
		// Failures are only logged.
		View rootView = ViewUtils.byId(view, R.id.root_view);
		rootView.setDrawingCacheEnabled(true);
		Bitmap b = rootView.getDrawingCache();
		File imagePath = new File(Environment.getExternalStorageDirectory()
				+ File.separator + "sharewinners.jpg");
		FileOutputStream fos;

		try {
			fos = new FileOutputStream(imagePath);
			b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			ContraUtils.log(getClass().getSimpleName(), "e", e, "FileNotFoundException " + e.getMessage());
		} catch (IOException e) {
			ContraUtils.log(getClass().getSimpleName(), "e", e, "IOException " + e.getMessage());
		}
	}

	/**
	 * The screenshot is written synchronously before the intent is built, so the file is current
	 * when the chooser opens. The path here must match the one in takeScreenshot.
	 */
	private View.OnClickListener mShareListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			takeScreenshot(rootView);

			Intent leaderboardIntent = new Intent(android.content.Intent.ACTION_SEND);
			leaderboardIntent.setType("image/*");
			leaderboardIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					getString(R.string.skz_league_winners));
			String imagePath =
					Environment.getExternalStorageDirectory() + File.separator + "sharewinners.jpg";
			File imageFileToShare = new File(imagePath);
			Uri uri = Uri.fromFile(imageFileToShare);
			leaderboardIntent.putExtra(Intent.EXTRA_STREAM, uri);
			startActivity(Intent.createChooser(leaderboardIntent, "Winners"));
		}
	};

	/**
	 * When getLeaderboardFragment returns null, the click does nothing and the dialog stays open.
	 */
	private View.OnClickListener mDoneListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LeaderboardFragment leaderboardFragment = LeaderboardFragment.getLeaderboardFragment();
			if (leaderboardFragment != null) {
				dismiss();
				leaderboardFragment.reloadHomeLeaderboard();
			}
		}
	};
}
