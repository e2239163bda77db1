/*
 * Builds one of two screens depending on whether the SDK started this activity for a match.
 * Outside a match, Play hands control to the SDK. Inside a match, Tap raises a local score and
 * sends each new total to the SDK, and Finish submits the final total.
 */
package org.example.game;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanravo.Lanravo;
import com.lanravo.LanravoActivity;
import com.lanravo.util.GameActivityDelegate;

import java.math.BigDecimal;

/**
 * The example host game. Play opens the SDK; when the SDK starts a match, the game counts taps as
 * its score and reports it with Finish.
 */
public class GameActivity extends LanravoActivity implements Lanravo.ReportScoreListener {

    // View ids, so that a run can press the buttons (the SDK may host the game view off-screen)
    public static final int ROOT = 1, PLAY = 3, TAP = 4, FINISH = 5;

    private int mScore;
    private TextView mStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setId(ROOT);
        mStatus = new TextView(this);
        layout.addView(mStatus);
        // The extra defaults to false, so a normal app launch without it shows the Play screen.
        boolean inMatch = getIntent().getBooleanExtra(GameActivityDelegate.START_MATCH_INTENT_EXTRA, false);
        if (inMatch) {
            mStatus.setText("Match in progress: " + Lanravo.currentUserDisplayName(this));
            addButton(layout, TAP, "Tap", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap adds 1 to 10 points, because nextInt(10) returns 0 to 9. For
                    // example, a draw of 9 adds 10.
                    mScore += Lanravo.getRandom().nextInt(10) + 1;
                    mStatus.setText("Score " + mScore);
                    // Every tap sends the new running total, not only the final score.
                    Lanravo.updatePlayersCurrentScore(GameActivity.this, new BigDecimal(mScore));
                }
            });
            addButton(layout, FINISH, "Finish", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Submits whatever total mScore holds, which is 0 if Tap was never pressed.
                    Lanravo.reportScore(GameActivity.this, new BigDecimal(mScore));
                }
            });
        } else {
            mStatus.setText("Example Game");
            addButton(layout, PLAY, "Play", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Lanravo.launch(GameActivity.this);
                }
            });
        }
        // This goes through LanravoActivity's override to the delegate, so the layout may not be
        // the window's own content.
        setContentView(layout);
    }

    private void addButton(LinearLayout layout, int id, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        // The fixed ids let findViewById locate these buttons from outside the activity.
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(listener);
        layout.addView(button);
    }

    @Override
    public void onReportScore() {
        mStatus.setText("Score reported");
    }
}
