// Stand-in for the Cocos engine's JS bridge: keeps and logs each script the game would run.
package com.cocos.lib;

import java.util.ArrayList;
import java.util.List;

public class CocosJavascriptJavaBridge {

    public static final List<String> scripts = new ArrayList<String>();

    public static void evalString(String script) {
        scripts.add(script);
        System.out.println("[engine] " + script);
    }
}
