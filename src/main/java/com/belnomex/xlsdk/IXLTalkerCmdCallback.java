package com.belnomex.xlsdk;

/**
 * 请实现这些接口
 */
public interface IXLTalkerCmdCallback {

    /**
     * 暂停
     * 当用戶說：XL~暫停。
     */
    public abstract void lightDown();

    /**
     * 繼續
     * 當用戶說：XL~back!
     */
    public abstract void lightUp();

    /**
     * 放大聲音
     * 當用戶說：XL~聲音大點！
     */
    public abstract void voiceUp();

    /**
     * 減小聲音
     * 當用戶說：XL~聲音小點！
     */
    public abstract void voiceDown();

    /**
     * 重複上一個對白
     * 當用戶說：XL~重複。
     */
    public abstract void repeatLast();

    /**
     * 隱藏繪圖
     * 當用戶說：XL~沒有趣~ 注意：只隱藏繪圖，語音依然繼續
     */
    public abstract void hideImg();

    /**
     * 拒絕模式--XL不再回答問題
     * 當用戶說：XL~沒意思。
     */
    public abstract void refusePlay();

    /**
     * 顯示圖片
     * eg:XL~顯示封面
     * @param keyWord 請參照關鍵詞清單匹配圖片
     */
    public abstract void showImg(String keyWord);

    /**
     * 播放音訊
     * eg:XL~我要播放林肯公園的歌
     * @param keyWord 請參照關鍵詞清單
     */
    public abstract void playMusic(String keyWord);
}
