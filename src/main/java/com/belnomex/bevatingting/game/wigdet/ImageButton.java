package com.belnomex.bevatingting.game.wigdet;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;

/**
 * A tappable image: draws the normal region, or the pressed one while a touch is down on it. It
 * adds itself to the stage and attaches the caller's listener.
 */
public class ImageButton extends Actor {

    private TextureRegion normalRegion;
    private TextureRegion pressedRegion;
    private boolean pressed;

    /**
     * pressed may be null, then the normal region is drawn in both states.
     */
    public ImageButton(float x, float y, float width, float height, TextureRegion normal, TextureRegion pressed,
                       Stage stage, InputListener listener) {
        this.normalRegion = normal;
        this.pressedRegion = pressed;
        setPosition(x, y);
        setSize(width, height);
        // Runs before the caller's listener, so the pressed frame shows while it handles the touch.
        addListener(pressListener);
        if (listener != null)
            addListener(listener);
        stage.addActor(this);
    }

    public void draw(Batch batch, float parentAlpha) {
        TextureRegion region = pressed && pressedRegion != null ? pressedRegion : normalRegion;
        batch.draw(region, getX(), getY(), getWidth(), getHeight());
    }

    private InputListener pressListener = new InputListener() {
        @Override
        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            pressed = true;
            return true;
        }

        @Override
        public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
            pressed = false;
        }
    };
}
