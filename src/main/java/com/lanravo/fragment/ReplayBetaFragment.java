/*
 * Diagnostics screen for replay recording. It shows the stored replay settings in editable fields,
 * saves a recording mode from three radio buttons as soon as one is clicked, and writes edited
 * settings back when sync is pressed. It also times requests to two servers in two loops that
 * repeat on their own. Each round runs the request on a new thread, posts the elapsed seconds to
 * the main thread and schedules the next round 5 seconds later. Each round rechecks that this
 * fragment is still shown before making a request, and the start-time fields are written on the
 * worker thread and read on the main thread.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.model.ReplaySettings;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoPreferences;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This fragment provides diagnostic information and capability about Compete Replay
 *
 */
public class ReplayBetaFragment  extends ThemeableFragment
{
  private View rootView;
  /**
   * Start times in milliseconds of the current round of each loop; the posted runnable subtracts
   * them to get the shown delay.
   */
  private long tsStartPing, wowzaStartPing;
  /**
   * The id the fragment manager knows this fragment by, kept so the loops can check that it is
   * still the one shown.
   */
  private int fragmentId;
  private TextView tsPingText, wowzaPingText;
  /**
   * The packet size field always shows this text; sync never reads it.
   */
  private static final String UNAVAILABLE = "UNAVAILABLE";

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    rootView = inflater.inflate(R.layout.fragment_replay_beta, container, false);
    tsPingText = rootView.findViewById(R.id.text_ts_ping);
    wowzaPingText = rootView.findViewById(R.id.text_wowza_ping);
    fragmentId = getId();
    setFragmentOverlayBackground();
    setupTextFields();
    setupButtons();
    // Started last, because the loops need fragmentId and both ping text views set.
    startAPIPings();
    return rootView;
  }

  private void setFragmentOverlayBackground()
  {
    setupBackground(rootView, R.id.skz_fragment_replay_beta_background);
  }

  private void setupTextFields()
  {
    EditText editBitRate = rootView.findViewById(R.id.edit_bit_rate);
    EditText editFrameRate = rootView.findViewById(R.id.edit_frame_rate);
    EditText editKeyFrame = rootView.findViewById(R.id.edit_key_frame);
    EditText editScale = rootView.findViewById(R.id.edit_scale);
    EditText editPacketSize = rootView.findViewById(R.id.edit_packet_size);
    editPacketSize.setText(UNAVAILABLE);

    LanravoPreferences preferences = LanravoPreferences.instance(getActivity());
    ReplaySettings replaySettings = preferences.getReplaySettings();
    if (replaySettings != null) {
      editBitRate.setText(String.valueOf(replaySettings.getBitRate()));
      editFrameRate.setText(String.valueOf(replaySettings.getFrameRate()));
      editKeyFrame.setText(String.valueOf(replaySettings.getKeyFrameInterval()));
      // Scale is already text and is set without conversion, unlike the three numbers.
      editScale.setText(replaySettings.getScale());
    } else {
      // With no stored settings the fields show "0", and sync then writes nothing because there is
      // nothing to update.
      editBitRate.setText("0");
      editFrameRate.setText("0");
      editKeyFrame.setText("0");
      editScale.setText("0");
    }
  }

  private void setupButtons()
  {
    LanravoPreferences preferences = LanravoPreferences.instance(getActivity());
    RadioButton serverControlledRadioButton = rootView.findViewById(R.id.radio_server_controlled);
    RadioButton alwaysOnRadioButton = rootView.findViewById(R.id.radio_always_on);
    RadioButton alwaysOffRadioButton = rootView.findViewById(R.id.radio_always_off);
    Button syncSettingsButton = rootView.findViewById(R.id.button_sync_settings);
    serverControlledRadioButton.setOnClickListener(mRadioOnClickListener);
    alwaysOnRadioButton.setOnClickListener(mRadioOnClickListener);
    alwaysOffRadioButton.setOnClickListener(mRadioOnClickListener);
    syncSettingsButton.setOnClickListener(mButtonOnClickListener);

    String replaySetting = preferences.getReplayRecordingSetting();
    // Putting the constant first copes with a null setting; null or any other value checks always
    // off.
    if ("serverControlled".equals(replaySetting)) {
      serverControlledRadioButton.setChecked(true);
    } else if ("alwaysOn".equals(replaySetting)) {
      alwaysOnRadioButton.setChecked(true);
    } else {
      alwaysOffRadioButton.setChecked(true);
    }
  }

  private View.OnClickListener mRadioOnClickListener = new View.OnClickListener()
  {
    @Override public void onClick(View view) {
      LanravoPreferences preferences = LanravoPreferences.instance(getActivity());
      RadioButton newRadioButton = (RadioButton)view;
      RadioButton serverControlledRadioButton = rootView.findViewById(R.id.radio_server_controlled);
      RadioButton alwaysOnRadioButton = rootView.findViewById(R.id.radio_always_on);
      RadioButton alwaysOffRadioButton = rootView.findViewById(R.id.radio_always_off);

      // Each click sets all three, so exactly one stays checked however the layout groups them.
      serverControlledRadioButton.setChecked(newRadioButton.getId() == R.id.radio_server_controlled);
      alwaysOnRadioButton.setChecked(newRadioButton.getId() == R.id.radio_always_on);
      alwaysOffRadioButton.setChecked(newRadioButton.getId() == R.id.radio_always_off);

      String newRecordingSetting;
      if (newRadioButton.getId() == R.id.radio_server_controlled) {
        newRecordingSetting = "serverControlled";
      } else if (newRadioButton.getId() == R.id.radio_always_on) {
        newRecordingSetting = "alwaysOn";
      } else {
        newRecordingSetting = "alwaysOff";
      }
      // Saved on every click, with the same three strings setupButtons reads.
      preferences.setReplayRecordingSetting(newRecordingSetting);
    }
  };

  private View.OnClickListener mButtonOnClickListener = new View.OnClickListener()
  {
    @Override public void onClick(View view) {
      LanravoPreferences preferences = LanravoPreferences.instance(getActivity());
      ReplaySettings replaySettings = preferences.getReplaySettings();
      // Sync only updates settings that already exist. Bit rate, frame rate and key frame must
      // parse as int; with empty or non-numeric text nothing is written.
      if (replaySettings != null) {
        EditText editBitRate = rootView.findViewById(R.id.edit_bit_rate);
        EditText editFrameRate = rootView.findViewById(R.id.edit_frame_rate);
        EditText editKeyFrame = rootView.findViewById(R.id.edit_key_frame);
        EditText editScale = rootView.findViewById(R.id.edit_scale);
        try {
          // With bit rate "2500" and frame rate "abc", the bit rate is already set on the object
          // when the parse fails, but updateReplaySettings is never called.
          replaySettings.setBitRate(Integer.parseInt(editBitRate.getText().toString()));
          replaySettings.setFrameRate(Integer.parseInt(editFrameRate.getText().toString()));
          replaySettings.setKeyFrameInterval(Integer.parseInt(editKeyFrame.getText().toString()));
        } catch (NumberFormatException e) {
          return;
        }
        // Scale is taken as any text, with no check.
        replaySettings.setScale(editScale.getText().toString());
        preferences.updateReplaySettings(replaySettings);
      }
    }
  };

  private void startAPIPings()
  {
    pingTS();
    pingWowza();
  }

  private boolean replayBetaIsBeingPresented() {
    // Looks in this fragment's manager, the home activity's. Once this fragment no longer holds
    // the id, or has left the home screen, both loops stop at their next check; the loops of a
    // view made before the current one stop before it.
    FragmentManager manager = getFragmentManager();
    return manager != null && manager.findFragmentById(fragmentId) == this;
  }

  // Times a HEAD request to the replay server, repeating every 5 seconds while shown
  private void pingWowza()
  {
    // Checked again on every round, so each loop stops once this fragment is no longer shown.
    if (replayBetaIsBeingPresented()) {
      ContraUtils.log("Replay Beta", "d", "Replay beta fragment is up and ping Wowza started");
      // A handler on the main looper, so the text update and the next round run on the UI thread.
      final Handler mainHandler = new Handler(getActivity().getMainLooper());
      // The loop runs for this view; a view made again for this fragment starts loops of its own
      final TextView pingText = wowzaPingText;
      new Thread(new Runnable() {
        @Override public void run() {
          // Taken before preferences are read and the URL is built, so the time shown includes
          // those steps as well as the request.
          wowzaStartPing = System.currentTimeMillis();
          LanravoPreferences preferences = LanravoPreferences.instance(getActivity());
          ReplaySettings replaySettings = preferences.getReplaySettings();
          // With no stored settings nothing is posted and no next round is scheduled, so this loop
          // ends at once.
          if (replaySettings != null) {
            String wowzaURL = "http://" + replaySettings.getHost() + ":" + replaySettings.getPort();
            URL url;
            try {
              url = new URL(wowzaURL);
              executeRequest(url, "HEAD");
            } catch (MalformedURLException e) {
              e.printStackTrace();
            } catch (IOException e) {
              e.printStackTrace();
            }

            mainHandler.post(new Runnable() {
              @Override
              public void run()
              {
                // Milliseconds to seconds: 1234 ms shows as "1.234".
                float diff = (System.currentTimeMillis() - wowzaStartPing) / 1000.0f;
                wowzaPingText.setText(String.valueOf(diff));
                // The delay starts after the time is shown, so a round comes every 5 seconds plus
                // the time one request takes.
                mainHandler.postDelayed(new Runnable() {
                  @Override
                  public void run()
                  {
                    if (pingText == wowzaPingText) {
                      pingWowza();
                    }
                  }
                }, 5000);
              }
            });
          }
        }
      }).start();

    }
  }

  // Times a status request to the game server, repeating every 5 seconds while shown
  private void pingTS()
  {
    if (replayBetaIsBeingPresented()) {
      ContraUtils.log("Replay Beta", "d", "Replay beta fragment is up and ping TS started");
      final Handler mainHandler = new Handler(getActivity().getMainLooper());
      // The loop runs for this view; a view made again for this fragment starts loops of its own
      final TextView pingText = tsPingText;
      new Thread(new Runnable() {
        @Override public void run() {
          // Unlike the Wowza loop this one has no settings check, so it always posts a time and
          // schedules the next round while shown.
          tsStartPing = System.currentTimeMillis();
          LanravoPreferences preferences = LanravoPreferences.instance(getActivity());
          String tsURL = preferences.getLanravoGameUrl();
          try{
            String path = "/status/available";
            URL baseURL = new URL(tsURL);
            // An absolute path replaces any path on the base, so a base ending in "/api/v1" gives
            // "/status/available" on the same host and port.
            URL url = new URL(baseURL, path);
            executeRequest(url, "GET");
          } catch (MalformedURLException e) {
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          }
          mainHandler.post(new Runnable() {
            @Override
            public void run()
            {
              float diff = (System.currentTimeMillis() - tsStartPing) / 1000.0f;
              tsPingText.setText(String.valueOf(diff));
              mainHandler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                  if (pingText == tsPingText) {
                    pingTS();
                  }
                }
              }, 5000);
            }
          });
        }
      }).start();
    }
  }

  /**
   * Opens the connection without reading a response, so the measured time covers only what
   * connect() does, then closes it. Throws IOException on failure.
   */
  private void executeRequest(URL url, String methodType) throws IOException {
    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
    // A stalled server ends the request with an IOException after about 30 seconds, and that time
    // is what the ping shows.
    conn.setReadTimeout(30000);
    conn.setConnectTimeout(30000);
    // Caching is off so that each ping opens a new connection instead of being answered from a
    // cache.
    conn.setUseCaches(false);
    conn.setDoInput(true);
    conn.setRequestMethod(methodType);
    conn.connect();
    conn.disconnect();
  }
}
