/*
 * Screen calls for showing or hiding a progress bar and showing captioned messages.
 */
package com.obriria.mobilereset.presenter;

public interface IPresenterInteraction {
    void ShowProgressBar(int message);
    void ShowProgressBar(String message);
    void HideProgressBar();
    void ShowMessage(int caption, int message);
    void ShowMessage(int caption, String message);
}
