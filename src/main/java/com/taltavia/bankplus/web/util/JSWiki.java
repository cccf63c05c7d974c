/*
 * Converts wiki-style markup into HTML by running a JavaScript function, held as source text in
 * the JSW field, inside the Rhino engine. jswiki2html first passes the input through
 * StringUtil.replaceForXML. It then enters a Rhino context, compiles the script into a function
 * within fresh standard objects, calls it with the text and converts the result back to a Java
 * string. No state is shared between calls: each call builds its own scope, compiles the script
 * again and exits the context before returning.
 */
package com.taltavia.bankplus.web.util;

import com.taltavia.bankplus.utilites.StringUtil;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * Библиотека для поддержки JSWiki-синтаксиса - простейшего синтаксиса Wiki-разметки.
 */

public class JSWiki {
  /**
   * Преобразует текст в JSWiki-синтаксисе в представление на HTML.
   * @param text Текст в JSWiki-синтаксисе
   * @return Представление на HTML
   */
  public static String jswiki2html(String text){

    // A null input returns null at once, so Rhino is never entered for it; an empty string still
    // goes through the whole script.
    if(text==null){
      return null;
    }

    // The script works on the text as returned by replaceForXML, not on the caller's original, so
    // every regular expression in it matches against that form.
    text=StringUtil.replaceForXML(text);

    // Context.enter binds a Rhino context to the current thread; each enter must be matched by
    // Context.exit, which the finally block below ensures.
    Context cx = Context.enter();
    try {
      // The standard objects supply the JavaScript built-ins the script relies on, such as
      // String.replace, RegExp, split and join; without them the script's calls would fail.
      Scriptable scope = cx.initStandardObjects();
      Function f = cx.compileFunction(scope, JSW, "JSWiki", 0, null);
      // The scope is passed both as the scope and as the this object, and the one-element argument
      // array becomes the script's parameter s.
      Object result = f.call(cx, scope, scope, new Object[]{text});
      // Context.toString converts the JavaScript value returned by the script into a Java String.
      return Context.toString(result);
    } finally {
      // Exiting in finally releases the thread's context even when compilation or the script
      // throws, so a later enter on the same thread is not left unbalanced.
      Context.exit();
    }
  }

  /**
   * The script's steps depend on their order. Backslash escapes come first: "\*" becomes "&#42;",
   * which the bold rule no longer sees. Lists and blocks are handled before inline markup. The
   * count of "=" gives the heading level, so "==Title" becomes h2. The count of "|" gives colspan,
   * so "||x" gives colspan 2. A cell padded with spaces on both sides is centred; one padded only
   * on the left is right-aligned.
   */
  private static String JSW =
    "    function jswiki2html(s) {\n" +
    "      /* PREPARE */\n" +
    "      s = s.replace(/\\r/g, \"\"); // remove \\r from IE (Microsoft) \\r\\n\n" +
    "      s = s.replace(/\\\\(.)/g, function (m, l) { // masking characters\n" +
    "        return \"&#\" + l.charCodeAt(0) + \";\";\n" +
    "      });\n" +
    "      s = s.replace(/\\\\\\n/g, function (m, l) { // join lines\n" +
    "        return \"\";\n" +
    "      });\n" +
    "      s = s.replace(/\\$\\n/g, function (m, l) { // break line\n" +
    "        return \"<br/>\";\n" +
    "      });\n" +
    "      /* LIST ELEMENTS */\n" +
    "      function list(str) {\n" +
    "        return str.replace(/(?:(?:(?:^|\\n)[\\*#]+ .*)+)/gm, function (m) {  // (?=[\\*#])\n" +
    "          var type = m.match(/(^|\\n)#/) ? 'OL' : 'UL';\n" +
    "          m = m.replace(/(^|\\n)[\\*#][ ]{0,1}/g, \"$1\"); // strip first layer of list\n" +
    "          m = list(m);\n" +
    "          return '<' + type + '><li>' + m.replace(/^\\n/, '').split(/\\n/).join('</li><li>') + '</li></' + type + '>';\n" +
    "        });\n" +
    "      }\n" +
    "      s = list(s);\n" +
    "      /* BLOCK ELEMENTS */\n" +
    "      s = s.replace(/(((?:^|\\n)[ ]{2}.*)+)/g, function (m, l) { // blockquotes\n" +
    "        return '<blockquote>' + l + '</blockquote>\\n';\n" +
    "      });\n" +
    "      s = s.replace(/(?:^|\\n)\\n+([^{}|=-].*(\\n[^{}|=\\n-].*)*)\\n+(?:\\n|$)/g, function(m, l) { // paragraphs\n" +
    "        return \"\\n<p>\\n\" + l + \"\\n</p>\\n\";\n" +
    "      });\n" +
    "      s = s.replace(/(?:^|\\n)([=]+)(.*)/g, function (m, l, t) { // headings\n" +
    "        return '<h' + l.length + '>' + t + '</h' + l.length + '>';\n" +
    "      });\n" +
    "      /* INLINE ELEMENTS */\n" +
    "      s = s.replace(/(?:^|\\n)----+/g, function (m, l) { // horizontal rule\n" +
    "        return \"<hr/>\";\n" +
    "      });\n" +
    "      s = s.replace(/\\*([^ ].*?)\\*/g, function (m, l) { // bold\n" +
    "        return '<strong>' + l + '</strong>';\n" +
    "      });\n" +
    "      s = s.replace(/_([^ ].*?)_/g, function (m, l) { // italic\n" +
    "        return '<i>' + l + '</i>';\n" +
    "      });\n" +
    "      s = s.replace(/`([^ ].*?)`/g, function (m, l) { // teletype\n" +
    "        return '<tt>' + l + '</tt>';\n" +
    "      });\n" +
    "      s = s.replace(/\\^([^ ].*?)\\^/g, function (m, l) { // superscript\n" +
    "        return '<sup>' + l + '</sup>';\n" +
    "      });\n" +
    "      s = s.replace(/,,([^ ].*?),,/g, function (m, l) { // subscript\n" +
    "        return '<sub>' + l + '</sub>';\n" +
    "      });\n" +
    "      s = s.replace(/(?:^|\\n)\\{\\n*([^}]*)\\}/g, function(m, l) {\n" +
    "        l = (\"\\n\" + l).replace(/\\n(?:\\|).*(\\n[^|].*)*/g, function(q, w) {\n" +
    "          q = q.replace(/(\\|)\\n/g, \"$1\").replace(/\\n/g, \" \");\n" +
    "          var row = \"\";\n" +
    "          var x = q.replace(/(\\|+)/g, \"\\n$1\").split(\"\\n\");\n" +
    "          for (var j = 1; j < x.length - 1; j++) {\n" +
    "            var td = x[j].replace(/^\\|+/, \"\").charAt(0) == '^' ? \"TH\" : \"TD\";\n" +
    "            var colspan = x[j].replace(/(\\|+).*/, \"$1\").length;\n" +
    "            var text = x[j].substring(colspan + (td == \"TH\" ? 1 : 0));\n" +
    "            var L = text.length > 1 && text.charAt(0) == ' ';\n" +
    "            var R = text.length > 1 && text.charAt(text.length - 1) == ' ';\n" +
    "            var align = L && R ? \"center\": L ? \"right\": \"left\";\n" +
    "            row += \"\\n<\"+td+\" colspan='\"+colspan+\"' align='\"+align+\"'>\" + text + \"</\"+td+\">\";\n" +
    "          }\n" +
    "          return \"\\n<TR>\" + row + \"</TR>\";\n" +
    "        });\n" +
    "        return \"\\n<table>\"+l+ \"</table>\";\n" +
    "      });\n" +
    "      return s;\n" +
    "    }";

}
