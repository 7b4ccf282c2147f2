/*
 * MusicPlayer implements these; its notification-button broadcast receiver invokes them.
 */
package skins.slender.man.mcpe.interfaces;

public interface OnButtonsClickListener {
    void startPlay();
    void stopPlay();
    void pause();
    void next();
    void back();
}
