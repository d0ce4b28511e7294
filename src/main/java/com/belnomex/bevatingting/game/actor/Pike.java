/*
 * Animates a character actor that first walks in while growing from a small size at an upper
 * offset to its full size at (x, y), then idles and reacts to taps with short emotion clips. Each
 * draw adds the frame delta to stateTime and runs update, a state machine that sets currentFrame
 * and the current position and size; emotion states play their animation once and then fall back
 * to playMusic, normal or listen, depending on the conversation and audio player status. When the
 * walk-in ends, the character either speaks a first-start guide through TTS or starts a
 * conversation with a greeting. Touch-up picks happy or sleep at random, and the voice clip
 * started with it is stopped once an idle state is reached again.
 */
package com.belnomex.bevatingting.game.actor;

import com.lorvato.xlsdk.tts.TTSListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.game.stage.BevaStage;
import com.belnomex.xlsdk.Xlsdk;

import java.util.Random;

public class Pike extends Actor {
    public enum State {
        normal, listen, speak, happy, sad, scare, think, sleep, playMusic,
        walkIn,
        rest,
        laugth;
    }

    /**
     * Scale factors applied to the fixed walk-in coefficients in update.
     */
    private float stepX, stepY;

    private Animation<TextureRegion> normalAnim;
    private Animation<TextureRegion> listenAnim;
    private Animation<TextureRegion> speakAnim;

    private Animation<TextureRegion> happyAnim;
    private Animation<TextureRegion> sadAnim;
    private Animation<TextureRegion> scareAnim;
    private Animation<TextureRegion> thinkAnim;
    private Animation<TextureRegion> sleepAnim;

    private Animation<TextureRegion> walkAnim;

    private State state;
    private float stateTime;

    private float x, y;
    private float width, height;
    /**
     * Values recomputed each frame; outside walkIn they are reset to x, y, width and height.
     */
    private float currentX, currentY, currentW, currentH;

    private Music happyMusic;
    private Music sadMusic;
    private Music scareMusic;
    private Music thinkMusic;
    private Music sleepMusic;
    private Music currentMusic;

    private BevaStage bevaStage;

    /**
     * Every animation advances one frame per 0.06 s.
     */
    private final float frameDur = 0.06f;

    private TextureRegion currentFrame;

    public Pike(float x, float y, float width, float height, float stepX, float stepY) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;

        this.stepX = stepX;
        this.stepY = stepY;

        // The voice clips are created here, before init, straight from internal files rather than
        // through the asset manager.
        happyMusic = Gdx.audio.newMusic(Gdx.files.internal("game_res/emotion/pike/voice/happy.wav"));
        sadMusic = Gdx.audio.newMusic(Gdx.files.internal("game_res/emotion/pike/voice/sad.wav"));
        scareMusic = Gdx.audio.newMusic(Gdx.files.internal("game_res/emotion/pike/voice/scare.wav"));
        sleepMusic = Gdx.audio.newMusic(Gdx.files.internal("game_res/emotion/pike/voice/sleep.wav"));
        thinkMusic = Gdx.audio.newMusic(Gdx.files.internal("game_res/emotion/pike/voice/think.wav"));
    }

    /**
     * Starts in walkIn, so the first draws run the walk-in path; the atlas must already be loaded
     * in the stage's asset manager.
     */
    public void init(BevaStage stage) {
        setWidth(this.width);
        setHeight(this.height);

        addListener(onTouchListener);

        TextureAtlas atlas;
        atlas = stage.getAssetManager().get("game_res/emotion/pike/img/all.pack");
        normalAnim = new Animation(frameDur, atlas.findRegions("normal"));

        state = State.walkIn;

        initAnimations(stage);

        stage.addActor(this);
        bevaStage = stage;
    }

    /**
     * listenAnim serves as the "already loaded" marker: once it is set, the method returns false
     * without reloading anything or resetting stateTime.
     */
    private boolean initAnimations(BevaStage stage) {
        boolean isInit = false;
        if (listenAnim != null)
            return isInit;

        stateTime = 0f;

        TextureAtlas atlas;
        atlas = stage.getAssetManager().get("game_res/emotion/pike/img/all.pack");
        happyAnim = new Animation(frameDur, atlas.findRegions("happy"));
        listenAnim = new Animation(frameDur, atlas.findRegions("listen"));
        sleepAnim = new Animation(frameDur, atlas.findRegions("sleep"));
        speakAnim = new Animation(frameDur, atlas.findRegions("speak"));

        walkAnim = new Animation(frameDur, atlas.findRegions("walk"));

        isInit = true;
        return isInit;
    }

    /**
     * Setting the current state again is ignored, so a running animation is not restarted.
     */
    public void changeState(State state) {
        if (this.state == state)
            return;

        this.state = state;
        stateTime = 0;
    }

    public State getState() {
        return state;
    }

    /**
     * Called from draw, and again recursively after a state switch, so the new state's frame is
     * chosen within the same draw.
     */
    private void update() {
        switch (state) {
            case normal:
                drawAnim(normalAnim);

                // Idle states stop any voice clip still playing from a tap reaction.
                if(currentMusic != null && currentMusic.isPlaying()){
                    currentMusic.stop();
                }
                break;

            case listen:
                drawAnim(listenAnim);

                if(currentMusic != null && currentMusic.isPlaying()){
                    currentMusic.stop();
                }
                break;

            case speak:
                drawAnim(speakAnim);

                if(currentMusic != null && currentMusic.isPlaying()){
                    currentMusic.stop();
                }
                break;

            case happy:
                // Fallback after one pass: if the conversation is stopped, an audio status of
                // isPlaying 1 gives playMusic and anything else gives normal; if the conversation
                // is still running, it gives listen.
                drawStateAfterAnim(
                        (Xlsdk.getInstance().isConversationStoped() ?
                                BTApplication.getAudioPlayer().getPlayerStatus().isPlaying == 1 ?
                                        State.playMusic : State.normal : State.listen), happyAnim);
                break;

            case playMusic:
                drawAnim(happyAnim);

                if(currentMusic != null && currentMusic.isPlaying()){
                    currentMusic.stop();
                }
                break;

            // laugth and rest loop their animation and, unlike the idle states, leave any voice
            // clip playing.
            case laugth:
                drawAnim(happyAnim);
                break;

            case sad:
                drawStateAfterAnim(
                        (Xlsdk.getInstance().isConversationStoped() ?
                                BTApplication.getAudioPlayer().getPlayerStatus().isPlaying == 1 ?
                                        State.playMusic : State.normal : State.listen), sadAnim);
                break;

            case scare:
                drawStateAfterAnim(
                        (Xlsdk.getInstance().isConversationStoped() ?
                                BTApplication.getAudioPlayer().getPlayerStatus().isPlaying == 1 ?
                                        State.playMusic : State.normal : State.listen), scareAnim);
                break;

            case think:
                drawStateAfterAnim(
                        (Xlsdk.getInstance().isConversationStoped() ?
                                BTApplication.getAudioPlayer().getPlayerStatus().isPlaying == 1 ?
                                        State.playMusic : State.normal : State.listen), thinkAnim);
                break;

            case rest:
                drawAnim(sleepAnim);
                break;

            case sleep:
                drawStateAfterAnim(
                        (Xlsdk.getInstance().isConversationStoped() ?
                                BTApplication.getAudioPlayer().getPlayerStatus().isPlaying == 1 ?
                                        State.playMusic : State.normal : State.listen), sleepAnim);
                break;

            case walkIn:
                // Position and size grow linearly with time; with stepX 1 and x 254, currentX
                // reaches 254 at stateTime 1, where the width has grown from 31 to 148.8.
                currentX = 300 * stepX - 46 * stepX * stateTime;
                currentY = 818 * stepY - 120 * stepY * stateTime;

                currentW = 31 * stepX + 117.8f * stepX * stateTime;
                currentH = 27 * stepY + 102.6f * stepY * stateTime;

                // The walk ends once currentX reaches x, or at once if walkAnim is missing, and
                // everything snaps to the final bounds.
                if (walkAnim == null || currentX <= x) {
                    currentX = x;
                    currentY = y;
                    currentW = width;
                    currentH = height;
                    stateTime = 0f;
                    state = State.normal;
                    update();
                    // The preference defaults to true, so the guide is spoken on the very first
                    // run; speech start and finish flip the state between speak and normal, and a
                    // conversation is started afterwards, even when speech fails.
                    if (BTApplication.getPreferenceUtils().getBoolean("GameFirstStart", true)) {
                        Xlsdk.getInstance().ttsTalk(
                                bevaStage.getGameAdapter().getActivity().getString(R.string.game_activity_first_guide),
                                new TTSListener() {
                                    @Override
                                    public void onSpeechStart() {
                                        state = State.speak;
                                    }

                                    @Override
                                    public void onSpeechFinish() {
                                        state = State.normal;
                                        Xlsdk.getInstance().startConversation(null);
                                    }

                                    @Override
                                    public void onSpeechError(int errorCode, String errorDescription) {
                                        state = State.normal;
                                        Xlsdk.getInstance().startConversation(null);
                                    }
                                });
                        // The flag is cleared right after the speech is requested, without waiting
                        // for it to finish.
                        BTApplication.getPreferenceUtils().saveBoolean("GameFirstStart", false);
                    } else {
                        Xlsdk.getInstance()
                                .startConversation(
                                        bevaStage.getGameAdapter().getActivity().getString(R.string.game_activity_hello_word));
                    }
                } else {
                    currentFrame = walkAnim.getKeyFrame(stateTime, true);
                }
                break;
        }
    }

    /**
     * Plays animation once at the fixed bounds; when it has finished, or is null, stateTime resets
     * and the state switches to the given one, which is drawn immediately.
     */
    private void drawStateAfterAnim(State state, Animation<TextureRegion> animation) {
        currentX = x;
        currentY = y;
        currentW = width;
        currentH = height;

        if (animation != null && !animation.isAnimationFinished(stateTime)) {
            currentFrame = animation.getKeyFrame(stateTime, true);
        } else {
            stateTime = 0;
            this.state = state;
            update();
        }
    }

    /**
     * Loops the animation at the fixed bounds; with a null animation the previous currentFrame is
     * kept.
     */
    private void drawAnim(Animation<TextureRegion> animation) {
        currentX = x;
        currentY = y;
        currentW = width;
        currentH = height;

        if (animation != null) {
            currentFrame = animation.getKeyFrame(stateTime, true);
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // The frame delta from Gdx.graphics drives stateTime, so timing depends on drawing rather
        // than on act.
        stateTime += Gdx.graphics.getDeltaTime();
        update();
        batch.draw(currentFrame, currentX, currentY, currentW, currentH);
    }

    @Override
    public void act(float delta) {
        super.act(delta);
    }

    //=====================================触碰监听器===================================

    private InputListener onTouchListener = new InputListener() {

        @Override
        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            // Returning true is what makes scene2d deliver the matching touchUp to this listener.
            return true;
        }

        @Override
        public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
            // The generator is seeded with the touch x coordinate, so taps at the same x always
            // produce the same choice.
            Random random = new Random((long)x);
            int choice = random.nextInt();
            // This gives a value from 0 to 4; 0 to 2 choose happy and 3 to 4 choose sleep, so
            // happy is picked for three of the five values.
            choice = Math.abs(choice % 5);

            // Taps are ignored until init has built the animations.
            if (happyAnim == null || sleepAnim == null)
                return;

            // Only idle states react; a tap during an emotion, speech or walk-in does nothing.
            if (state == State.normal || state == State.listen || state == State.playMusic) {
                switch (choice) {
                    case 0:
                        state = State.happy;

                        currentMusic = happyMusic;
                        happyMusic.play();
                        break;

                    case 1:
                        state = State.happy;
                        currentMusic = happyMusic;

                        happyMusic.play();
                        break;

                    case 2:
                        state = State.happy;
                        currentMusic = happyMusic;
                        happyMusic.play();
                        break;

                    case 3:
                        state = State.sleep;
                        currentMusic = sleepMusic;

                        sleepMusic.play();
                        break;

                    case 4:
                        state = State.sleep;
                        currentMusic = sleepMusic;

                        sleepMusic.play();
                        break;

                }
                // Restarts timing so the one-pass emotion animation plays from its first frame.
                stateTime = 0f;
            }
        }
    };

}
