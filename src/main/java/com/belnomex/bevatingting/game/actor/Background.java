/*
 * Draws the game's backdrop as one scene2d actor, scaled from a 720 by 1280 design: sky, looping
 * clouds, a foreground picture, an asset-loading progress bar and, while the Xlsdk conversation is
 * listening, a sound-wave animation. The constructor only computes layout. init loads the plain
 * textures, adds this actor and a back button to the stage and keeps the stage. initRes builds the
 * atlas animations once the prop atlas is loaded. draw reads the stage's asset manager every
 * frame, so init must come first, and a release on the back button ends the activity.
 */
package com.belnomex.bevatingting.game.actor;

import android.util.Log;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.belnomex.analytic.Analytics;
import com.belnomex.bevatingting.game.GameConsts;
import com.belnomex.bevatingting.game.stage.BevaStage;
import com.belnomex.bevatingting.game.wigdet.ImageButton;
import com.belnomex.xlsdk.Xlsdk;

public class Background extends Actor {

    private Texture skyBgTexture;
    private Texture bgTexture;
    private float x, y, width, height;
    private BevaStage stage;
    // 状态时间
    private float stateTime,micStateTime = 0;
    private Texture loadingHead;
    private Texture loadingProgress;
    private Texture loadingText;
    private Texture loadingBg;
    /**
     * Turns true about a second after loading reaches 100% and is never reset here, so once set
     * the loading bar is not drawn again.
     */
    private boolean progressDone = false;
    private Animation<TextureRegion> clouds;
    private Animation<TextureRegion> cloud;
    private Animation<TextureRegion> mic;
    // 执行到进度条走到头的那一刻的时间（0的时候还么走到头）
    private float progressDownDur = 0;

    // sky：天空背景
    private float skyW, skyH, skyX, skyY;
    // back：返回按钮
    private float backW,backH,backX,backY;
    // clouds：云动画
    private float cloudsX,cloudsY,cloudsW,cloudsH;

    // cloud：云
    private float cloudX,cloudY,cloudW,cloudH;
    
    // loadingBg:进度条背景
    private float loadingBgX,loadingBgY,loadingBgW,loadingBgH;
    // loadingProgress:进度条
    private float loadingProgressX,loadingProgressY,loadingProgressW,loadingProgressH;
    // 进度条小人
    private float loadingHeadY,loadingHeadW,loadingHeadH;
    // 进度条上的小提示
    private float loadingTextX,loadingTextY,loadingTextW,loadingTextH;
    // 语音监听时绘制的声波
    private float micX,micY,micW,micH;
    
    public Background(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // 天空
        skyW=width;skyH=height;skyX=0;skyY=0;
        // 各个配件相对于设计图的步距
        float stepX = width/720;
        // libGDX y grows upward, so backY = height - 24*stepY - backH puts the button's top 24
        // design units under the screen top; at 1920 pixels high that is 1920 - 36 - 225 = 1659.
        float stepY = height/1280;
        // 返回按钮
        backW=92*stepX;backH=150*stepY;backX=30*stepX;backY=this.height-24*stepY-backH;
        // 云
        cloudsX = 0;cloudsY = 800*stepY;cloudsW = width;cloudsH = 230*stepY;
        cloudX = 290*stepX;cloudY = 984*stepY;cloudW = 120*stepX;cloudH = 80*stepY;
        // 进度条
        loadingBgX = 110*stepX;loadingBgY = 620*stepY;loadingBgW = 500*stepX;loadingBgH = 20*stepY;
        // 进度条前景
        loadingProgressX = loadingBgX+5*stepX;loadingProgressY = loadingBgY;loadingProgressW = loadingBgW-10*stepX;loadingProgressH=20*stepY;
        // 头和文字
        loadingHeadY = loadingBgY+20*stepY;loadingHeadW=101*stepX;loadingHeadH = 81*stepY;
        loadingTextX = 295*stepX;loadingTextY = loadingBgY-80*stepY;loadingTextW = 130*stepX;loadingTextH=40*stepY;
        // 人说话的声波
        micX = 275*stepX;micY = 10*stepY;micW = 170*stepX;micH = 170*stepY;
    }

    public void init(final BevaStage stage) {
        // Plain textures load synchronously here, while the atlas animations wait for the asset
        // manager in initRes.
        bgTexture = new Texture(Gdx.files.internal(GameConsts.TEXTURE_BACKGROUND));
        skyBgTexture = new Texture(Gdx.files.internal(GameConsts.TEXTURE_BACKGROUND_SKY));
        // 返回按钮
        Texture backTexture = new Texture(Gdx.files.internal(GameConsts.TEXTURE_BACKGROUND_REQIQIU));
        // The button is built before this.stage is assigned, so it takes the parameter; the shared
        // inputListener reads the field only at touch time, after init has finished.
        ImageButton backBtn = new ImageButton(backX,backY,backW,backH,new TextureRegion(backTexture), null, stage, inputListener);
        loadingHead = new Texture(Gdx.files.internal(GameConsts.TEXTURE_LOADING_HEAD));
        loadingBg = new Texture(Gdx.files.internal(GameConsts.TEXTURE_LOADING_BG));
        loadingProgress = new Texture(Gdx.files.internal(GameConsts.TEXTURE_LOADING_PROGRESS));
        loadingText = new Texture(Gdx.files.internal(GameConsts.TEXTURE_LOADING_TEXT));
        // A stage draws actors in the order they were added, so the back button is painted over
        // this backdrop.
        stage.addActor(this);
        stage.addActor(backBtn);
        this.stage = stage;
    }

    /** 初始化资源
     */
    public void initRes() {
        // The null check makes repeat calls harmless, because all three animations are built
        // together once; ATLAS_INTERACT_TOYS must already be loaded, or the asset manager's get
        // fails.
        if (clouds == null) {
            TextureAtlas atlas = stage.getAssetManager().get(GameConsts.ATLAS_INTERACT_TOYS);
            // 0.1 seconds per frame, about ten frames a second; draw loops them by passing true to
            // getKeyFrame.
            clouds = new Animation(0.1f, atlas.findRegions("yun01_nromal"));
            cloud = new Animation(0.1f, atlas.findRegions("yunduo_normal"));
            // 声波动画
            mic = new Animation(0.1f,atlas.findRegions("mic_sound"));
        }
    }

    /** 进度条走到头标志位
     */
    public boolean isProgressDown() {
        return progressDone;
    }

    public void draw(Batch batch, float parentAlpha) {
        stateTime += Gdx.graphics.getDeltaTime();
        batch.draw(skyBgTexture,skyX,skyY,skyW,skyH);
        // Clouds show only after initRes; until then the sky alone sits behind the foreground.
        if (clouds != null && cloud != null) {
            TextureRegion currentFrame = clouds.getKeyFrame(stateTime, true);
            batch.draw(currentFrame,cloudsX,cloudsY,cloudsW,cloudsH);
            batch.draw(cloud.getKeyFrame(stateTime,true),cloudX,cloudY,cloudW,cloudH);
        }
        // Drawn after sky and clouds, so it covers them wherever its pixels are opaque.
        batch.draw(bgTexture, x, y, width, height);
        float progress = stage.getAssetManager().getProgress();
        // A progressDownDur of 0 means loading has not yet reached 1. Example: progress hits 1 at
        // stateTime 3.2, so progressDownDur becomes 3.2; at stateTime 4.25 the gap is 1.05,
        // progressDone turns true, and from the next frame the bar is skipped.
        if (progress <= 1 && !progressDone) {
            if (progress == 1) {
                if (progressDownDur == 0) {
                    progressDownDur = stateTime;
                }
                if (stateTime - progressDownDur > 1) {
                    progressDone = true;
                }
            }
            // 加载界面
            batch.draw(loadingBg,loadingBgX,loadingBgY,loadingBgW,loadingBgH);
            // The fill width scales with progress: at 0.5, with loadingProgressW 735 pixels, it is
            // 367.5 wide, and the head is centred on loadingBgX plus that width.
            batch.draw(loadingProgress,loadingProgressX,loadingProgressY, loadingProgressW * stage.getAssetManager().getProgress(),loadingProgressH);
            batch.draw(loadingHead,loadingBgX + loadingProgressW * stage.getAssetManager().getProgress() - loadingHeadW/2,loadingHeadY,loadingHeadW,loadingHeadH);
            batch.draw(loadingText,loadingTextX,loadingTextY,loadingTextW,loadingTextH);

        }
        // mic is created only in initRes, so this branch expects initRes to have run before
        // listening starts.
        if (Xlsdk.getInstance().isConversationListen()) {
            micStateTime += Gdx.graphics.getDeltaTime();
            batch.draw(mic.getKeyFrame(micStateTime,true),micX,micY,micW,micH);
        }

    }

    public void act(float delta) {
        super.act(delta);
    }

    /**
     * touchDown returns true so that scene2d sends the matching touchUp here; the release logs,
     * records the back click, clears Xlsdk's listeners and finishes the activity.
     */
    private InputListener inputListener = new InputListener() {
        @Override
        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            Log.d("yue.gan", "touch down : " + x + "-" + y);
            return true;
        }

        @Override
        public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
            Log.d("yue.gan", "touch up : " + x + "-" + y);
            Analytics.onEvent(stage.getGameAdapter().getActivity(), "bb3_game_back_click");
            Xlsdk.getInstance().clearListeners();
            stage.getGameAdapter().getActivity().finish();
        }
    };


}
