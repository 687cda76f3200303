package com.solrivex.finder.ui.login;

/**
 * Class exposing authenticated user details to the UI.
 */
class LoggedInUserView {
    /**
     * Set once in the constructor and never changed afterwards.
     */
    private String displayName;

    LoggedInUserView(String displayName) {
        this.displayName = displayName;
    }

    String getDisplayName() {
        return displayName;
    }
}
