package com.lanravo.fragment;

/**
 * The trophies home: the trophies of the player in the ".userID" argument, which HomeActivity
 * leaves out, so it shows the current user's.
 */
public class TrophyHomeFragment extends GeneralTrophiesFragment {
}
