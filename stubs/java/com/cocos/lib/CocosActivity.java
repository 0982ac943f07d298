// Stand-in for the Cocos engine's activity: a plain Activity whose content is an empty dark view in
// place of the game's render surface. The engine itself is not rebuilt here.
package com.cocos.lib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

public class CocosActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout gameView = new FrameLayout(this);
        gameView.setBackgroundColor(Color.rgb(0x10, 0x10, 0x18));
        setContentView(gameView);
    }
}
