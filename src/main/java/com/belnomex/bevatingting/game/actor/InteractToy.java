package com.belnomex.bevatingting.game.actor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.belnomex.analytic.Analytics;
import com.belnomex.bevatingting.game.stage.BevaStage;

/**
 * A toy in the scene that loops its normal animation. A toy with a clicked region plays that
 * animation once on a tap, then goes back to normal.
 */
public class InteractToy extends Actor {

    public enum State {normal, clicked}

    private Animation<TextureRegion> normalAnim;
    private Animation<TextureRegion> clickedAnim;
    private State state;
    private float stateTime;

    private float x, y, width, height;
    private String atlasPath;
    private String normalRegionName;
    private String clickedRegionName;

    public InteractToy(float x, float y, float width, float height, String atlasPath,
                       String normalRegionName, String clickedRegionName) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.atlasPath = atlasPath;
        this.normalRegionName = normalRegionName;
        this.clickedRegionName = clickedRegionName;
    }

    /**
     * The atlas must already be loaded by the stage's AssetManager.
     */
    public void init(final BevaStage stage) {
        setPosition(x, y);
        setSize(width, height);

        TextureAtlas atlas = stage.getAssetManager().get(atlasPath);
        normalAnim = new Animation<TextureRegion>(0.1f, atlas.findRegions(normalRegionName));
        if (clickedRegionName != null) {
            clickedAnim = new Animation<TextureRegion>(0.1f, atlas.findRegions(clickedRegionName));
            // Only toys with a clicked animation answer taps; the others let touches pass.
            addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    return true;
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    // Taps while the clicked animation runs are ignored.
                    if (state != State.clicked) {
                        state = State.clicked;
                        stateTime = 0;
                        // "radio_normal" is reported as "radio".
                        Analytics.onEvent(stage.getGameAdapter().getActivity(), "bb3_game_toy_click", new String[]{"name"},
                                new String[]{normalRegionName.replace("_normal", "")});
                    }
                }
            });
        }

        state = State.normal;
        stage.addActor(this);
    }

    public void draw(Batch batch, float parentAlpha) {
        stateTime += Gdx.graphics.getDeltaTime();
        if (state == State.clicked && clickedAnim.isAnimationFinished(stateTime)) {
            state = State.normal;
            stateTime = 0;
        }
        Animation<TextureRegion> anim = state == State.clicked ? clickedAnim : normalAnim;
        batch.draw(anim.getKeyFrame(stateTime, state == State.normal), x, y, width, height);
    }
}
