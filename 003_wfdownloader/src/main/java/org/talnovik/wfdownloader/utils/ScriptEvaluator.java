package org.talnovik.wfdownloader.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * Utility to handle java script
 */
public class ScriptEvaluator {

    private static final Logger logger = Logger.getLogger(ScriptEvaluator.class.getName());
    private static final String ENGINE_NAME = "JavaScript";
    private static final Pattern SCRIPT_TAG_PATTERN = Pattern.compile(
            "(?<begintag><\\s*?script.*?>)(?<scriptcontent>.*?)(?<endtag><\\s*?/script.*?>)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern EVAL_CALL_PATTERN = Pattern.compile(
            "eval\\s*\\(\\s*function\\s*\\(\\s*\\w+\\s*,.+\\)\\s*;?($|\\s|\\r?\\n)");

    private ScriptEvaluator() {
    }

    /**
     * Creates an EngineManager using the context class loader, which finds the
     * JavaScript engine (nashorn-core) on the class path.
     *
     * @return manager for ScriptEngine
     */
    public static ScriptEngineManager createEngineManager() {
        return new ScriptEngineManager();
    }

    /**
     * Runs script code taken from a web page, the parts one after another in one scope that holds
     * the standard JavaScript objects alone: the code reaches no Java class and no host function.
     *
     * @param scripts the parts to run
     * @return the value of the last part, or null for undefined
     * @throws ScriptException when a part does not parse or fails
     */
    public static Object evalPageScript(String... scripts) throws ScriptException {
        try (Context cx = Context.enter()) {
            cx.setLanguageVersion(Context.VERSION_ES6);
            Scriptable scope = cx.initSafeStandardObjects();
            Object result = null;
            for (String script : scripts) {
                result = cx.evaluateString(scope, script, "page", 1, null);
            }
            return Undefined.isUndefined(result) ? null : Context.jsToJava(result, Object.class);
        } catch (RhinoException ex) {
            throw new ScriptException(ex.getMessage());
        }
    }

    /**
     * Does the code contain javascript?
     *
     * @param code to handle
     * @return true if code contains <... <script></script>. Doesn't check if
     * script syntax correct
     */
    public static boolean containsScript(String code) {

        if(code == null || code.isEmpty() ) {
            return false;
        }
        Matcher matcher = SCRIPT_TAG_PATTERN.matcher(code);
        return matcher.find();
    }

    /**
     * Like {@link ScriptEvaluator#containsScript(java.lang.String) }. But
     * attempts to find if the code contains a script like eval(function..
     *
     * @param code to handle
     * @return true if code contains <... <script>eval(function..
     * </script></>. Doesn't check if script syntax correct
     */
    public static boolean isEvalScript(String code) {

        if (code == null) {
            return false;
        }

        Matcher m = SCRIPT_TAG_PATTERN.matcher(code);

        if (m.find()) {
            String content = m.group("scriptcontent").trim();

            if (!content.startsWith("eval")) {
                return false;
            }

            return content.replaceFirst("eval\\s*\\(", "(")
                    .startsWith("(");
        }

        return false;
    }

    /**
     * Does the the script contain eval calls? e.g. eval(function (x) { return
     * function (x) {..
     *
     * @param code to handle
     * @return true if the code contains eval calls
     */
    public static boolean containsEvalCall(String code) {

        if (code == null) {
            return false;
        }
        Matcher m = EVAL_CALL_PATTERN.matcher(code);

        return m.find();
    }

    /**
     * Unpacks (deobfuscate) javascript code from
     * {@link #SCRIPT_TAG_PATTERN} pattern.
     * <p> 
     * The page's code runs through {@link #evalPageScript(String...)}, so it
     * reaches nothing of the host.
     *
     *
     * @param code the code to unpack
     * @return unpacked java script or the input code if no java script could be
     * found
     * @throws Exception
     */
    public static String unpack(String code) throws Exception {

        String unpacked = code;
        boolean hasTags = false;
        String begin = "";
        String end = "";

        Matcher m = SCRIPT_TAG_PATTERN.matcher(code);

        if(m.find()) {
            hasTags = true;
            begin = m.group("begintag");
            end = m.group("endtag");
            code = m.group("scriptcontent");

        }

        String content = code.trim();

        if (!content.startsWith("eval")) {
            unpacked = unpackEvalCalls(content);
            return unpacked;
        }
        //exchange  "eval(function..." zu "(funvtion...."
        String newCode = content.replaceFirst("eval\\s*\\(", "(");
        if(!newCode.startsWith("(")) {
            unpacked = unpackEvalCalls(newCode);
            return unpacked;
        }
        try {
            Object obObject = evalPageScript(newCode);
            unpacked = obObject.toString();
            unpacked = unpack(unpacked);
        } catch (ScriptException ex) {
            logger.log(Level.SEVERE, null, ex);
            throw new Exception("unable to work with grammar");
        }
        if(hasTags) {
            unpacked = begin + "\n" + unpacked + "\n" + end;
        }
        return unpacked;

    }

    private static String unpackEvalCalls(String code) throws Exception {

        Matcher m = EVAL_CALL_PATTERN.matcher(code);
        while (m.find()) {
            String match = code.substring(m.start(), m.end()).trim();
            String unpacked = unpackEvalCall(match);
            String before = code;
            code = code.replace(match, unpacked);
            String after = code;
            if (before.equals(after)) {
                break;
            }
            m = EVAL_CALL_PATTERN.matcher(code);
        }
        return code;
    }

    private static String unpackEvalCall(String code) throws Exception {

        String unpacked = code;
        String newCode = code.replaceFirst("eval\\s*\\(", "(");
        if (!newCode.startsWith("(")) {
            return code;
        }
        try {
            Object obObject = evalPageScript(newCode);
            unpacked = obObject.toString();
            unpacked = unpack(unpacked);
        } catch (ScriptException ex) {
            logger.log(Level.SEVERE, null, ex);
            throw new Exception("unable to work with grammar");
        }
        return unpacked;
    }

    /**
     * Evaluates any java script including statements. If script is of type
     * "eval(function..." {@link #unpack(java.lang.String)}
     *
     * @param script to evaluate
     * @return can by anything
     * @throws Exception
     */
    public static Object evalScript(String script) throws Exception {

        ScriptEngine engine = createEngineManager().getEngineByName(ENGINE_NAME);
        Object obObject = null;
        try {
            obObject = engine.eval(script);
        } catch (ScriptException ex) {
            logger.log(Level.SEVERE, null, ex);
            throw new Exception("unable to work with grammar");
        }
        return obObject;
    }

    /**
     * Calls the unescape method of java script
     *
     * @param string to unescape. Must not be null
     * @return unescaped string; Untested. It can handle unicode UTF-8.
     */
    public static String unescape(String string) {


        try {
            ScriptEngineManager engineManager = ScriptEvaluator.createEngineManager();
            ScriptEngine engine = engineManager.getEngineByName("JavaScript");
            // pass the string as a variable so it is never parsed as script code
            engine.put("escapedString", string);
            String javascriptStatement = "unescape(escapedString);";
            // evaluate the JavaScript statement, getting the result
            return (String) engine.eval(javascriptStatement);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

    }
    public static String urlDecode(String string) throws UnsupportedEncodingException {

        return URLDecoder.decode(string, "Windows-1252");
    }
    /**
     * Try to trow any exception as a runtime exception.
     * 
     * @param <T>
     * @param e
     * @return 
     * @throws T 
     */
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable e ) throws T {
    	throw (T)e;
    }
}
