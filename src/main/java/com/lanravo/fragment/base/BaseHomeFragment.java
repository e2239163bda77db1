package com.lanravo.fragment.base;

import com.lanravo.fragment.ThemeableFragment;

/**
 * Base of the fragments opened over the home screen (in HomeActivity's contents_container).
 * navigateTo goes through HomeActivity, which tracks the pushed fragments.
 */
public class BaseHomeFragment extends ThemeableFragment {
}
