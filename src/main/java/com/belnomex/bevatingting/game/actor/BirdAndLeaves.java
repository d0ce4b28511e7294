/*
 * Animates a bird resting between two layers of leaves near the top-right corner. A tap sends the
 * bird along a curve, then slides it back in from the right to its perch, after which it rests
 * again. The constructor sets the 720 by 1280 design scale and the stage, init builds the
 * animations from the prop atlas, sets the touch area and adds the actor, and draw steps a
 * two-state machine each frame. stateTime is shared: it times the animation frames and the flight,
 * and is reset only when a tap starts a flight.
 */
package com.belnomex.bevatingting.game.actor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Bezier;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.belnomex.analytic.Analytics;
import com.belnomex.bevatingting.game.GameConsts;
import com.belnomex.bevatingting.game.stage.BevaStage;

public class BirdAndLeaves extends Actor {

    private float birdX, birdY, birdW, birdH, bottomLeavesX, bottomLeavesY, bottomLeavesW, bottomLeavesH, forgroundLeavesX, forgroundLeavesY, forgroundLeavesW, forgroundLeavesH;
    private Animation<TextureRegion> birdNormalAnim, birdClickedAnim,
            bottomLeavesNormalAnim, bottomLeavesClickedAnim,
            forgroundLeaves1NormalAnim, forgroundLeaves1ClickedAnim;
    private State state;
    private float stateTime;
    private TextureRegion currentFrame;
    // 小鸟飞行轨迹
    private Bezier<Vector2> birdBezierPath;
    /**
     * One vector reused as output for both the curve and the slide, so no vector is allocated per
     * frame.
     */
    private Vector2 birdCurrentPos;

    private float windowW, windowH, stepX, stepY;
    private Music music;
    private BevaStage stage;
    public BirdAndLeaves(float windowW, float windowH, BevaStage stage) {
        this.windowW = windowW;
        this.windowH = windowH;
        // On a 1080 by 1920 window both steps are 1.5, which puts the perched bird at (870, 1767)
        // pixels.
        this.stepX = windowW / 720;
        this.stepY = windowH / 1280;
        music = Gdx.audio.newMusic(Gdx.files.internal(GameConsts.SOUND_BIRD));
        this.stage = stage;
    }

    public void init(BevaStage stage) {
        // 从资源管理器里面获取资源
        TextureAtlas atlas = stage.getAssetManager().get(GameConsts.ATLAS_INTERACT_TOYS);
        birdNormalAnim = new Animation(0.1f, atlas.findRegions("niao_normal"));
        birdClickedAnim = new Animation(0.1f, atlas.findRegions("niao_clicked"));
        bottomLeavesNormalAnim = new Animation(0.1f, atlas.findRegions("shuye01_normal"));
        bottomLeavesClickedAnim = new Animation(0.1f, atlas.findRegions("shuye01_clicked"));
        forgroundLeaves1NormalAnim = new Animation(0.1f, atlas.findRegions("shuye02_normal"));
        forgroundLeaves1ClickedAnim = new Animation(0.1f, atlas.findRegions("shuye02_clicked"));

        birdX = 580*stepX;birdY = 1178*stepY;birdW = 100*stepX;birdH = 70*stepY;
        bottomLeavesX = 553*stepX;bottomLeavesY = 1148*stepY;bottomLeavesW = 180*stepX;bottomLeavesH = 150*stepY;
        forgroundLeavesX = 563*stepX;forgroundLeavesY = 1110*stepY;forgroundLeavesW = 180*stepX;forgroundLeavesH = 200*stepY;
        // Cubic curve from the perch through two control points to design point (150, 1280) on the
        // top edge; valueAt with t from 0 to 1 walks it from start to end.
        birdBezierPath = new Bezier<>(
                new Vector2(birdX, birdY),
                new Vector2(500 * stepX, 1100 * stepY),
                new Vector2(400 * stepX, 1100 * stepY),
                new Vector2(150 * stepX, 1280 * stepY)
        );
        birdCurrentPos = new Vector2(birdX, birdY);
        // These actor bounds, 180 by 200 design units at (540, 1080), are only the tap area; the
        // drawing methods use their own coordinates and ignore them.
        this.setWidth(180*stepX);this.setHeight(200*stepY);this.setPosition(540*stepX, 1080*stepY);
        this.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // A tap during a flight is ignored, so the flight does not restart and the click
                // is counted once per flight.
                if (state != State.clicked) {
                    state = State.clicked;
                    stateTime = 0;
                    // 点击事件统计
                    Analytics.onEvent(stage.getGameAdapter().getActivity(), "bb3_game_toy_click", new String[]{"name"}, new String[]{"bird"});
                }
            }
        });

        state = State.normal;
        stage.addActor(this);
    }

    public void draw(Batch batch, float parentAlpha) {
        stateTime += Gdx.graphics.getDeltaTime();
        if (state == State.normal) {
            drawNormal(batch);
        } else {
            // Flight timeline: for the first 6 seconds the bird follows the curve at t =
            // stateTime/3, reaching its end at 3 seconds; from 6 seconds it slides left from
            // design x 630 at 15 units a second.
            if (stateTime >= 6) {
                // With stepX 1.5 and stateTime 8, x = 945 - 45 = 900 pixels, design 600; it
                // reaches the perch at 580 after (630-580)/15, about 3.33 seconds, near stateTime
                // 9.33.
                birdCurrentPos.x = 630 * stepX - 15 * stepX * (stateTime - 6);
                birdCurrentPos.y = birdY;
                if (birdCurrentPos.x <= birdX) {
                    birdCurrentPos.x = birdX;
                    // The bird holds at its perch in the flying frames until the clicked
                    // front-leaves animation has played through at the current stateTime; only
                    // then does the state revert and a resting frame get drawn.
                    if (forgroundLeaves1ClickedAnim.isAnimationFinished(stateTime)) {
                        state = State.normal;
                        drawNormal(batch);
                        return;
                    }
                }
            } else {
                birdBezierPath.valueAt(birdCurrentPos, stateTime / 3f);
            }
            drawFly(batch);
        }
    }

    /**
     * Bottom leaves, bird, then front leaves: the bird is drawn between the two leaf layers so
     * that the front leaves overlap it, and drawFly keeps the same order.
     */
    private void drawNormal(Batch batch) {

        TextureRegion currentFrame = bottomLeavesNormalAnim.getKeyFrame(stateTime, true);
        batch.draw(currentFrame, this.bottomLeavesX, this.bottomLeavesY, this.bottomLeavesW, this.bottomLeavesH);

        currentFrame = birdNormalAnim.getKeyFrame(stateTime, true);
        batch.draw(currentFrame, this.birdX, this.birdY, this.birdW, this.birdH);

        currentFrame = forgroundLeaves1NormalAnim.getKeyFrame(stateTime, true);
        batch.draw(currentFrame, forgroundLeavesX, forgroundLeavesY, forgroundLeavesW, forgroundLeavesH);
    }

    private void drawFly(Batch batch) {
        TextureRegion currentFrame = bottomLeavesClickedAnim.getKeyFrame(stateTime, true);
        batch.draw(currentFrame, this.bottomLeavesX, this.bottomLeavesY, this.bottomLeavesW, this.bottomLeavesH);

        currentFrame = birdClickedAnim.getKeyFrame(stateTime, true);
        batch.draw(currentFrame, birdCurrentPos.x, birdCurrentPos.y, birdW, birdH);

        currentFrame = forgroundLeaves1ClickedAnim.getKeyFrame(stateTime, true);
        batch.draw(currentFrame, forgroundLeavesX, forgroundLeavesY, forgroundLeavesW, forgroundLeavesH);
    }

    public void act(float delta) {
        super.act(delta);
    }

    public enum State {
        normal, clicked
    }
}
