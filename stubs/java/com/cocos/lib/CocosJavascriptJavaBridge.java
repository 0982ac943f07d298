// Stand-in for the Cocos engine's Java-to-script bridge: there is no script engine, so every piece
// of code handed to the script is printed as "js: <code>" and kept, in order, in evaluated.
package com.cocos.lib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CocosJavascriptJavaBridge {
    public static final List<String> evaluated = new CopyOnWriteArrayList<>();

    public static void evalString(String code) {
        evaluated.add(code);
        System.out.println("js: " + code);
    }
}
