package com.lanravo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lanravo.util.GameActivityDelegate;

/**
 * The activity a game extends. Every lifecycle step, setContentView and findViewById go through
 * the shared GameActivityDelegate, which either passes the content straight to this activity or
 * runs the game view on a virtual display so that it can be recorded.
 */
public class LanravoActivity extends Activity implements LanravoActivityInterface {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameActivityDelegate.getInstance(this).onCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GameActivityDelegate.getInstance(this).onResume();
    }

    @Override
    protected void onPause() {
        GameActivityDelegate.getInstance(this).onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        GameActivityDelegate.getInstance(this).onStop();
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        GameActivityDelegate.getInstance(this).onRestart();
    }

    @Override
    protected void onDestroy() {
        GameActivityDelegate.getInstance(this).onDestroy();
        super.onDestroy();
    }

    @Override
    public void setContentView(View view) {
        GameActivityDelegate.getInstance(this).setContentView(view);
    }

    @Override
    public void setContentView(int layoutResID) {
        GameActivityDelegate.getInstance(this).setContentView(layoutResID);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        return (T) GameActivityDelegate.getInstance(this).findViewById(id);
    }

    @Override
    public void setContentViewInternal(View view) {
        super.setContentView(view);
    }

    @Override
    public void setContentViewInternal(int layoutResID) {
        super.setContentView(layoutResID);
    }

    @Override
    public View findViewByIdInternal(int id) {
        return super.findViewById(id);
    }
}
