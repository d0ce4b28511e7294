/*
 * Draws an animated music badge that slides in from the right edge of the window, toggles an
 * external audio player when tapped, and slides back out. Each draw call advances stateTime by the
 * frame delta and runs update, which moves currentX for the sliding states and picks currentFrame
 * from the playing or paused animation. init must run before the first draw, since it builds the
 * animations and sets the starting state. The tap listener is attached by moveIn and removed by
 * moveOut, so the badge only reacts to taps after it has been told to slide in.
 */
package com.belnomex.bevatingting.game.actor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.game.stage.BevaStage;

public class MusicPlayer extends Actor {
    private Animation<TextureRegion> playingAnim;
    private Animation<TextureRegion> pausedAnim;
    private Animation<TextureRegion> currentAnim;
    private TextureRegion currentFrame;
    private float stateTime;

    /**
     * playing and paused only choose which animation to show; movingIn and movingOut also shift
     * currentX by stepW on every draw.
     */
    public enum State {playing, paused, movingIn, movingOut}
    private State state;

    private float x, y;
    private float width, height;
    private float windowW, windowH;

    private float stepX;
    private float stepW;

    /**
     * Horizontal position actually used for drawing; it starts at windowW, just off the right
     * edge, and stays between x and windowW, while setPosition in init keeps the fixed target x.
     */
    private float currentX;

    private String atlasPath;
    private String playingRagionName;
    private String pausedRagionName;


    public MusicPlayer(float x, float y, float width, float height, float windowW, float windowH,
                       String atlasPath, String playingRagionName, String pausedRagionName){
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.windowW = windowW;
        this.windowH = windowH;

        // The slide speed scales with the window width, for example windowW 1440 gives stepX 2 and
        // stepW 10 pixels per drawn frame.
        this.stepX = this.windowW/ 720.0f;
        this.stepW = stepX * 5.0f;

        this.currentX = windowW;

        this.atlasPath = atlasPath;
        this.playingRagionName = playingRagionName;
        this.pausedRagionName = pausedRagionName;
    }

    /**
     * Returns the sliding draw position instead of the stored actor x, so callers see where the
     * badge currently is.
     */
    public float getX(){
        return currentX;
    }


    public State getState(){
        return this.state;
    }

    /**
     * The atlas must already be loaded in the stage's asset manager, because get does not load it.
     */
    public void init(BevaStage stage){
        setWidth(width);
        setHeight(height);
        setPosition(x, y);

        TextureAtlas atlas = stage.getAssetManager().get(atlasPath);
        // Both animations use 0.1 s per frame. pausedAnim stays null when no paused region name is
        // given; the paused badge then shows the first playing frame.
        playingAnim = new Animation(0.1f, atlas.findRegions(playingRagionName));
        if(pausedRagionName != null)
            pausedAnim = new Animation(0.1f, atlas.findRegions(pausedRagionName));

        state = State.playing;
        currentAnim = playingAnim;

        stage.addActor(this);
    }

    /**
     * The state check keeps a repeated call from restarting stateTime and from adding the same
     * listener a second time.
     */
    public void moveIn(){
        if(state != State.movingIn){
            stateTime = 0f;
            state = State.movingIn;
            addListener(inputListener);
        }

    }

    public void moveOut(){
        if(state != State.movingOut){
            stateTime = 0f;
            state = State.movingOut;
            removeListener(inputListener);
        }
    }

    private void update() {
        switch (this.state) {
            case playing:
                drawPlaying();
                break;

            case paused:
                drawPaused();
                break;

            case movingIn:
                // The slide is per drawn frame, not per second; with stepW 10, windowW 1440 and x
                // 1200 the badge arrives after 24 frames.
                currentX -= stepW;

                if(currentX <= x){
                    currentX = x;
                    // After arriving, the badge keeps showing playing frames until one full pass
                    // of playingAnim, timed from moveIn, has elapsed, and only then settles into
                    // playing.
                    if(playingAnim.isAnimationFinished(stateTime)) {
                        state = State.playing;
                        stateTime = 0;
                        // The recursive call picks the frame for the new state in this same draw,
                        // so currentFrame is never left stale.
                        update();
                        break;
                    }
                }
                drawPlaying();
                break;

            case movingOut:
                currentX += stepW;
                if(currentX >= windowW){
                    currentX = windowW;
                    // Sliding out always ends in paused, whatever the audio player is doing.
                    state = State.paused;
                    stateTime = 0;
                    update();
                    break;
                }
                drawPaused();
                break;

        }
    }

    private void drawPlaying(){
        currentFrame = this.playingAnim.getKeyFrame(stateTime, true);
        currentAnim = playingAnim;
    }

    private void drawPaused(){
        // Without a paused animation the badge holds the first playing frame.
        currentAnim = pausedAnim != null ? pausedAnim : playingAnim;
        currentFrame = this.currentAnim.getKeyFrame(pausedAnim != null ? stateTime : 0f, true);
    }

    /**
     * stateTime is advanced with the global frame delta here rather than in act, so the animation
     * only runs while the actor is being drawn.
     */
    public void draw(Batch batch, float parentAlpha) {
        stateTime += Gdx.graphics.getDeltaTime();
        update();
        batch.draw(currentFrame, currentX, y, width, height);
    }

    public void act(float delta) {
        super.act(delta);
    }

    //===============================interface ===================================
    public interface OnMusicPlayerStatus{
        void onPlay();
        void onPause();
    }

    private OnMusicPlayerStatus onMusicPlayerStatus;
    public void setOnMusicPlayerStatus(OnMusicPlayerStatus onMusicPlayerStatus){
        this.onMusicPlayerStatus = onMusicPlayerStatus;
    }

    //=====================================监听器=====================================
    private InputListener inputListener = new InputListener(){
        @Override
        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            // Taps during a slide are consumed but change nothing.
            if(state == State.movingIn
                    || state == State.movingOut){
                return true;
            }

            // A status of isPlaying equal to 1 makes the tap pause; any other value makes it play,
            // and in both cases the optional callback is told afterwards.
            if( BTApplication.getAudioPlayer().getPlayerStatus().isPlaying ==1 ){
                BTApplication.getAudioPlayer().pause();
                state = State.paused;
                stateTime = 0f;
                if(onMusicPlayerStatus != null)
                    onMusicPlayerStatus.onPause();
            }else{
                BTApplication.getAudioPlayer().play();
                state = State.playing;
                stateTime = 0f;
                if(onMusicPlayerStatus != null)
                    onMusicPlayerStatus.onPlay();
            }
            return true;
        }
    };

}
