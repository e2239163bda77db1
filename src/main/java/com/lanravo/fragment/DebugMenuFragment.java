/*
 * Builds a debug screen that shows a block of build, user, device, push and tracking details and
 * has buttons to close the screen, register for push and cycle several logging and analytics
 * flags. onCreateView inflates the layout, fills the text through updateDebugText and wires each
 * button. Each toggle button flips a flag in LanravoPreferences, reads the new value back and
 * shows it in a Toast. The text is only rebuilt at creation and after push registration, so flag
 * changes do not alter it.
 */
package com.lanravo.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lanravo.R;
import com.lanravo.fragment.base.BaseLanravoFragment;
import com.lanravo.model.User;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.Fingerprint;
import com.lanravo.util.GameSetting;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

public class DebugMenuFragment extends BaseLanravoFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_debug_menu, container, false);

        // Fills the text once at creation; later refreshes come only from the push registration
        // handler.
        updateDebugText(view);

        byIdWithClick(view, R.id.debug_menu_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through the activity's back handling instead of removing the
                // fragment directly.
                getActivity().onBackPressed();
            }
        });

        byIdWithClick(view, R.id.debug_menu_register, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Push is marked enabled in preferences before registration starts.
                LanravoPreferences.instance(getActivity()).setPushEnabled(true);
                PushRegistrationService.register(getActivity().getApplicationContext());
                Toast.makeText(getActivity(), "Registered Push", Toast.LENGTH_SHORT).show();
                // getView() is the fragment's root, which holds debug_menu_text; the clicked
                // button v does not, so it cannot be passed here.
                updateDebugText(getView());
            }
        });

        byIdWithClick(view, R.id.debug_menu_toggle_logging, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LanravoPreferences prefs = LanravoPreferences.instance();
                // The flag is flipped first and then read back, so the Toast reports the value now
                // stored.
                prefs.toggleLoggingStatus();
                boolean loggingEnabled = prefs.getLoggingStatus().booleanValue();
                String message = loggingEnabled ? "Logging enabled" : "Logging disabled";
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        });

        byIdWithClick(view, R.id.debug_menu_toggle_yojimbo_logging, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LanravoPreferences prefs = LanravoPreferences.instance();
                // Same flip-then-read pattern as general logging, but on the separate Yojimbo
                // flag.
                prefs.toggleYojimboLoggingStatus();
                boolean yojimboEnabled = prefs.getYojimboLoggingStatus().booleanValue();
                String message = yojimboEnabled ?  "Yojimbo Logging enabled" : "Yojimbo Logging disabled";
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        });

        byIdWithClick(view, R.id.debug_menu_toggle_analytics, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LanravoPreferences prefs = LanravoPreferences.instance();
                // The toggle moves the stored status to its next value, which the switch below
                // turns into a message.
                prefs.toggleSyncAnalyticsStatus();
                String message;
                // Only -1, 0, 1, 2 and 3 have messages; for example a stored 3 shows "Sync JNI
                // Bridge Analytics Enabled".
                switch (prefs.getSyncAnalyticsStatus())
                {
                    case -1:
                        message = "All Sync Analytics Enabled";
                        break;
                    case 2:
                        message = "Sync Internal Analytics Enabled";
                        break;
                    case 1:
                        message = "Sync Client API Analytics Enabled";
                        break;
                    case 3:
                        message = "Sync JNI Bridge Analytics Enabled";
                        break;
                    case 0:
                        message = "Sync Analytics Disabled";
                        break;
                    // Any other stored status is reported as "Error" and is not reset.
                    default:
                        message = "Error";
                        break;
                }

                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        });

        return view;
    }

    private void updateDebugText(View view) {
        // Both preference stores and DeviceUtils are built from the application context, not the
        // activity.
        LanravoUserPreferences prefs = LanravoUserPreferences.instance(getActivity().getApplicationContext());
        LanravoPreferences prefGlobal = LanravoPreferences.instance(getActivity().getApplicationContext());
        DeviceUtils deviceUtils = new DeviceUtils(getActivity().getApplicationContext());
        String otaBaseURL = prefGlobal.getSetting(GameSetting.OTA_BASE_PACKAGE_URL);
        String customTheme = prefGlobal.getSetting(GameSetting.CUSTOM_THEME_URL);
        TextView text = byId(view, R.id.debug_menu_text);
        User user = prefs.getUser();
        // With no stored user, the name and id show as empty strings rather than failing on null.
        String username = user == null ? "" : user.getUsername();
        String userId = user == null ? "" : user.getId();
        // The build label is the fixed text "Release", whatever the real build type is.
        String buildConfig = "Release";
        // "(NONE)" stays in place when the Firebase lookup below throws.
        String firebaseToken = "(NONE)";
        // The fingerprint needs at least six characters, because substring otherwise throws
        // StringIndexOutOfBoundsException.
        String fingerprint = Fingerprint.fingerprint(view.getContext());
        // Only the last six characters are shown
        fingerprint = "..." + fingerprint.substring(fingerprint.length() - 6, fingerprint.length());

        try {
            // The reflective lookup throws ClassNotFoundException when the Firebase class is
            // missing, so the catch is reached before getToken is called.
            Class.forName("com.google.firebase.iid.FirebaseInstanceId");
            firebaseToken = FirebaseInstanceId.getInstance().getToken();
        } catch (Exception e) {
            // Any exception from the lookup or from getToken is logged at "d" and the token keeps
            // its default.
            ContraUtils.log(getClass().getSimpleName(), "d", "No Firebase integrated");
        }

        StringBuilder builder = new StringBuilder();
        // The eleven arguments must stay in the order of the placeholders in
        // skz_debug_menu_message_1, or values land in the wrong fields.
        builder.append(getString(R.string.skz_debug_menu_message_1,
                "20.1.8.13",
                prefGlobal.getOTAVersion(),
                prefGlobal.getApplicationVersion(),
                buildConfig,
                prefGlobal.getEnvironmentName(),
                prefGlobal.getGameId(),
                username,
                userId,
                firebaseToken,
                fingerprint,
                Build.MANUFACTURER));

        // A null OTA base URL or custom theme URL is shown as "None".
        builder.append(getString(R.string.skz_debug_menu_message_2,
                Build.MODEL,
                Build.VERSION.RELEASE,
                deviceUtils.getDeviceId(),
                otaBaseURL == null ? "None" : otaBaseURL,
                customTheme == null ? "None" : customTheme));

        // Kochava logs
        builder.append(getString(R.string.skz_debug_menu_message_3,
                TrackManager.getIsKochavaInitialized(),
                TrackManager.getKochavaID(),
                TrackManager.getEventsAttempted(),
                TrackManager.getSkippedEvents(),
                TrackManager.getIdentityLinksMade(),
                TrackManager.getSkippedLinks(),
                TrackManager.getLastLinkedId()));

        // The text is set only after all three formatted parts have been appended.
        text.setText(builder.toString());

    }
}
