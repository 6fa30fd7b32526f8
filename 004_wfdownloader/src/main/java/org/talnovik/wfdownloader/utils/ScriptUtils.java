package org.talnovik.wfdownloader.utils;

import javax.script.ScriptException;

/**
 * JavaScript helpers for link fetching, over ScriptEvaluator.
 */
public class ScriptUtils {

    private ScriptUtils() {
    }

    /**
     * True for packed code of the form eval(function(p,a,c,k,e,d){...}).
     */
    public static boolean isObfuscated(String code) {
        return ScriptEvaluator.containsEvalCall(code);
    }

    public static String deobfuscate(String code) throws Exception {
        return ScriptEvaluator.unpack(code);
    }

    /**
     * JavaScript's unescape.
     */
    public static String unescape(String s) throws ScriptException {
        return ScriptEvaluator.unescape(s);
    }
}
