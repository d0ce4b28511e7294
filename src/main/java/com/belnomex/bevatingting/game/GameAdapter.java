package com.belnomex.bevatingting.game;

import android.app.Activity;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.belnomex.bevatingting.game.stage.BevaStage;

/**
 * Owns the single BevaStage and passes frame, lifecycle and network events to it.
 */
public class GameAdapter extends ApplicationAdapter {

    private BevaStage bevaStage;
    private Activity mActivity;

    public GameAdapter(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
       return mActivity; 
    }


    public void create() {
        bevaStage = new BevaStage(this);
        // The activity's first onResume came before the stage existed.
        bevaStage.onGameEnterIntoForground();
    }

    public void render() {
        // Clears to opaque black before the stage acts and draws.
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        bevaStage.act();
        bevaStage.draw();
    }

    public void dispose() {
        bevaStage.dispose();
    }

    /**
     * The stage exists only after create(), so these forwarders do nothing before it; create()
     * makes up for the first foreground call.
     */
    public void onGameEnterIntoForground() {
        if (bevaStage != null) {
            bevaStage.onGameEnterIntoForground();
        }
    }

    public void onGameEnterIntoBackground() {
        if (bevaStage != null) {
            bevaStage.onGameEnterIntoBackground();
        }
    }

    public void onNetworkDisconnected() {
        if (bevaStage != null) {
            bevaStage.onNetworkDisconnected();
        }
    }
}
