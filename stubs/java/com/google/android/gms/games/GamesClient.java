// Stand-in for Play Games' GamesClient: keeps the view that popups are drawn over.
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {
    private View popupView;

    public void setViewForPopups(View view) {
        popupView = view;
    }
}
