/*
 * Routes incoming deep-link intents to in-app navigation, mostly by emitting events to the React
 * Native side through HomeActivity. An intent that arrives before the home screen is flagged ready
 * through setHomeScreenMounted is held as pending and replayed by the no-argument
 * processDeepLinkIntent. A ready intent closes modals and the side menu, then is matched against
 * the tournament, promo-code and chat-room patterns in that order, with the text after the last
 * '=' as a link name for mapWebLink as the fallback. processPendingDeepLinkHost feeds a stored
 * host name to the same mapWebLink, optionally after a three-second progress dialog.
 */
package com.lanravo.util.deeplink;

import android.content.Intent;
import android.os.Handler;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.ReactHomeFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeepLinkHelper {

    public static final String SKZ_DEEP_LINK_CHAT = "showChat";
    public static final String SKZ_DEEP_LINK_CHAT_FRIENDS = "showChatFriends";
    public static final String SKZ_DEEP_LINK_TROPHIES = "showTrophies";
    public static final String SKZ_DEEP_LINK_INVITE = "showInviteFriend";
    public static final String SKZ_DEEP_LINK_MATCH_SELECT = "matchSelect";
    public static final String SKZ_DEEP_LINK_STORE = "showStore";
    public static final String SKZ_DEEP_LINK_LEADERBOARDS = "showLeaderboards";
    public static final String HIGHLIGHT_TOURNAMENT_FROM_DEEP_LINK = "HighlightTournamentFromDeepLink";
    /**
     * Each pattern is tested with find(), so it may match anywhere in the data string, and .* lets
     * any text sit between the two markers.
     */
    public static final Pattern PROMO_CODE_PATTERN = Pattern.compile("\\?link=.*\\?code=");
    public static final Pattern CHAT_ROOM_PATTERN = Pattern.compile("\\?link=.*\\?roomName=");
    /**
     * Needs at least one character between ?link= and ?templateId= and a non-empty id before
     * &text=; the text after it may be empty.
     */
    public static final Pattern TOURNAMENT_TEMPLATE_PATTERN = Pattern.compile("\\?link=.+?\\?templateId=.+?\\&text=.*");
    /**
     * A link name that processPendingDeepLinkHost hands to mapWebLink and then sets back to null.
     */
    public static String pendingDeepLinkHost;

    private static Intent deepLinkIntent;
    /**
     * Set only in processDeepLinkIntent(Intent); while it is null, the fallback in mapWebLink
     * skips going home.
     */
    private static HomeActivity mHomeActivity;
    private static boolean isHomeScreenReady = false;
    /**
     * Only launchIntent and the fallback of mapWebLink set this back to null; the other routes
     * leave it stored.
     */
    private static Intent pendingDeepLinkIntent;

    public static void processDeepLinkIntent (Intent intent) {
        deepLinkIntent = intent;
        String intentData = deepLinkIntent.getDataString();
        mHomeActivity = HomeActivity.getHomeActivity();

        // Before the home screen is marked ready the intent is only stored, so nothing is emitted
        // and a later intent replaces an earlier one.
        if (!isHomeScreenReady) {
            pendingDeepLinkIntent = intent;
        } else {
            HomeActivity.emitRCTDeviceEvent("closeOpenModals");
            // Close the side menu before handling the link
            mHomeActivity.toggleSideMenuDrawer("close");
            // The order sets priority: a link that matches several patterns takes the first
            // matching branch.
            if (TOURNAMENT_TEMPLATE_PATTERN.matcher(intentData).find()) {
                highlightTournamentWithDeepLink(intentData);
            } else if (PROMO_CODE_PATTERN.matcher(intentData).find()) {
                // The event name is the link text before ?code= and its payload is the code; e.g.
                // ?link=promo/?code=ABC emits event promo with ABC.
                String promoCodeData = parsePromoCodeData(intentData)[0];
                String promoCode = parsePromoCodeData(intentData)[1];
                HomeActivity.emitRCTDeviceEvent(promoCodeData, promoCode);
            } else if (CHAT_ROOM_PATTERN.matcher(intentData).find()) {
                showChatMenuWithRoom(intentData);
            } else {
                mapWebLink(parseParam(intentData));
            }
        }
    }

    private static void showChatMenuWithRoom (String intentData) {
        // The room name is everything after the last '='; e.g. ?link=x?roomName=lobby gives lobby.
        int indexOfEqual = intentData.lastIndexOf("=");
        String roomName = intentData.substring(indexOfEqual + 1);
        WritableMap chatData = new WritableNativeMap();
        chatData.putString("chatRoomName", roomName);
        HomeActivity.emitRCTDeviceEvent("ShowChatMenu", chatData);
    }

    private static String[] parsePromoCodeData (String intentData) {
        String[] promoCodeData = new String[2];
        String promoCodeString = "";
        // The group ends before "?code=" and a slash in front of it, if any. When there are
        // several matches, the last one wins.
        Pattern r = Pattern.compile(Pattern.quote("?link=") + "(.*?)/?" + Pattern.quote("?code="));
        Matcher m = r.matcher(intentData);
        while (m.find()) {
            promoCodeString = m.group(1);
        }
        // The code is taken as the text after the last '=', e.g. ABC, apart from the regex above.
        int indexOfEqual = intentData.lastIndexOf("=");
        String promoCode = intentData.substring(indexOfEqual + 1);
        promoCodeData[0] = promoCodeString;
        promoCodeData[1] = promoCode;
        return promoCodeData;
    }

    private static void highlightTournamentWithDeepLink (String intentData) {
        // Fragments are cleared before parsing, so this happens even when the id fails and no
        // event is sent.
        mHomeActivity.clearFragments();

        String tournamentIdString = "";
        // The id is the text between "?templateId=" and "&text=". An id that does not parse as an
        // int sends no event.
        Pattern r = Pattern.compile(Pattern.quote("?templateId=") + "(.*?)" + Pattern.quote("&text="));
        Matcher m = r.matcher(intentData);
        while (m.find()) {
            tournamentIdString = m.group(1);
        }
        // The message is cut at the last '=' before decoding, so a raw '=' inside it shortens it
        // while an escaped %3D survives and is decoded.
        int indexOfEqual = intentData.lastIndexOf("=");
        String messageString = intentData.substring(indexOfEqual + 1);
        try {
            // Decodes percent escapes and '+' as a space, e.g. Hi%20there becomes Hi there; on a
            // malformed escape the raw text is kept.
            messageString = URLDecoder.decode(messageString, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        WritableMap tournamentData = new WritableNativeMap();
        try {
            // e.g. ?templateId=42&text=Hi gives id 42.
            tournamentData.putInt("id", Integer.parseInt(tournamentIdString));
        } catch (NumberFormatException e) {
            return;
        }
        tournamentData.putString("text", messageString);
        HomeActivity.emitRCTDeviceEvent(HIGHLIGHT_TOURNAMENT_FROM_DEEP_LINK, tournamentData);
    }

    /**
     * Replays the stored intent once the home screen is ready; the stored intent stays unless its
     * route reaches launchIntent or the fallback.
     */
    public static void processDeepLinkIntent () {
        if (isHomeScreenReady && pendingDeepLinkIntent != null) {
            processDeepLinkIntent(pendingDeepLinkIntent);
        }
    }

    private static String parseParam (String data) {
        // With no '=' lastIndexOf gives -1, so the whole string is returned.
        int lastIndexOf = data.lastIndexOf("=");
        return data.substring(lastIndexOf + 1);
    }

    public static void mapWebLink (String params) {
        // Matches the constant values exactly and case-sensitively; any other text goes to the
        // fallback.
        switch (params) {
            case SKZ_DEEP_LINK_CHAT:
                WritableMap chatData = new WritableNativeMap();
                HomeActivity.emitRCTDeviceEvent("ShowChatMenu", chatData);
                break;
            case SKZ_DEEP_LINK_CHAT_FRIENDS:
                WritableMap chatFriendsData = new WritableNativeMap();
                HomeActivity.emitRCTDeviceEvent("ShowChatFriends", chatFriendsData);
                break;
            case SKZ_DEEP_LINK_TROPHIES:
                launchIntent("Trophies");
                break;
            case SKZ_DEEP_LINK_INVITE:
                launchIntent("Friends");
                break;
            case SKZ_DEEP_LINK_STORE:
                launchIntent("Store");
                break;
            case SKZ_DEEP_LINK_LEADERBOARDS:
                // Unlike the routes through launchIntent, this one leaves the pending intent
                // stored.
                HomeActivity.emitRCTDeviceEvent("PopMainNavigatorToRoot");
                HomeActivity.getHomeActivity().clearFragmentsForLeague();
                ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.LEAGUES);
                break;
            case SKZ_DEEP_LINK_MATCH_SELECT:
                launchIntent("Play");
                break;
            default:
                // Unknown link, go to the home screen
                if (mHomeActivity != null) {
                    mHomeActivity.gotoHome();
                }
                pendingDeepLinkIntent = null;
                break;
        }
    }

    private static void launchIntent (String gotoDestination) {
        // Navigation runs only while the activity exists and is not finishing, but both intents
        // are cleared in every case, so a link dropped here is not replayed.
        if (HomeActivity.getHomeActivity() != null &&
                !HomeActivity.getHomeActivity().isFinishing()) {
            HomeActivity.emitRCTDeviceEvent("popToHome");
            HomeActivity.getHomeActivity().gotoDestination(gotoDestination, null, null);
        }
        pendingDeepLinkIntent = null;
        deepLinkIntent = null;
    }

    public static void setHomeScreenMounted (boolean homeScreenMounted) {
        // Only sets the flag; a stored intent runs when processDeepLinkIntent() is called
        // afterwards.
        isHomeScreenReady = homeScreenMounted;
    }

    public static void processPendingDeepLinkHost (boolean shouldDelayExecution) {
        if (shouldDelayExecution) {
            if (pendingDeepLinkHost != null) {
                ProgressModalDialog.show(HomeActivity.getHomeActivity().getHomeFragmentManager());
                // A Handler built with no arguments binds to the calling thread's Looper, so the
                // delayed path needs a thread that has one, such as the main thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ProgressModalDialog.dismiss(HomeActivity.getHomeActivity().getHomeFragmentManager());
                        // Checked again because the host may have been used and cleared by another
                        // call during the 3000 ms wait.
                        if (pendingDeepLinkHost != null) {
                            DeepLinkHelper.mapWebLink(pendingDeepLinkHost);
                            pendingDeepLinkHost = null;
                        }
                    }
                }, 3000);
            }
        } else {
            if (pendingDeepLinkHost != null) {
                DeepLinkHelper.mapWebLink(pendingDeepLinkHost);
                pendingDeepLinkHost = null;
            }
        }
    }
}
