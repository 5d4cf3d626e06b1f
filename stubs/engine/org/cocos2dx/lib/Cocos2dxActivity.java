// Stand-in for the cocos2d-x engine's activity. The engine and the game it runs are not rebuilt here:
// this plain Activity only sets up what the app's own code asks of the engine.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
    }
}
