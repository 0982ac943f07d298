// Stand-in for Play Games' GamesClient: there are no Games popups here, so the view for them is accepted and not kept.
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {
    public void setViewForPopups(View view) {
    }
}
