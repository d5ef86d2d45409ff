package com.telnevex.core.dto;

/**
 * A notice for the app's users from the maker's cloud (RemoteAccess.findUserToKnow): a title, an
 * HTML content and up to three buttons, each with a text and an uri to open. A notice with a
 * larger id replaces the last one; the same id is shown at most showCount times.
 */
public class UserToKnow {
    private int id;
    private int showCount;
    private String title;
    private String content;
    private String btnOneText;
    private String btnOneUri;
    private String btnTwoText;
    private String btnTwoUri;
    private String btnThreeText;
    private String btnThreeUri;

    public int getId() {
        return id;
    }

    public int getShowCount() {
        return showCount;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getBtnOneText() {
        return btnOneText;
    }

    public String getBtnOneUri() {
        return btnOneUri;
    }

    public String getBtnTwoText() {
        return btnTwoText;
    }

    public String getBtnTwoUri() {
        return btnTwoUri;
    }

    public String getBtnThreeText() {
        return btnThreeText;
    }

    public String getBtnThreeUri() {
        return btnThreeUri;
    }

    public boolean hasBtnTwo() {
        return btnTwoText != null && btnTwoText.length() > 0;
    }

    public boolean hasBtnThree() {
        return btnThreeText != null && btnThreeText.length() > 0;
    }
}
