package com.taltavia.tools;

import com.taltavia.tools.utils.FilenameUtils;
import com.taltavia.tools.utils.IOUtils;
import com.taltavia.tools.utils.StringUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Tools for parsing application settings in WSDD file and
 * replacing param reference substitution in form ${param|external_file} to
 * value of param from its file. Deep of references is 50.
 * May use system properties as fall schema working, see 'useSystemByDefault' parameter.
 * Recursive references are detected and rejected.
 *
 * <p/>
 * Пример:<br>
 * <tt>
 *     ${param} -> {param_value}
 *     ${param2|file.cfg} -> param_name_in_file{parama2_value}
 * </tt>
 *
 */
public class WSDDParamsSupport {
 /**
  * Parse params in given map.
  * <tt>map</tt> will be updated during parsing.
  * @param map
  */
 public static void parse(Map map) {
  parse(map, false);
 }

 /**
  * Parse params in given map replacing references of form ${param} for values of param. Uses embedded map and system store in order with property name and its value.
  * <tt>map</tt> will be updated during parsing.
  * @param map
  * @param useSystemByDefault use system parameter values when a reference is not found in the map.
  */
 public static void parse(Map map, boolean useSystemByDefault) {
   // A null map is ignored.
   if(map != null) {
     Set entrySet = map.entrySet();
     // Shared by all entries, so each external file is read at most once per call.
     Map extFileMapCache = new Hashtable();
     Iterator it = entrySet.iterator();
     while(it.hasNext()) {
       Map.Entry entry = (Map.Entry)it.next();
       String key = (String)entry.getKey();
       // Keys and values must be Strings. setValue is not a structural change, so iteration stays
       // valid. Later entries can see earlier entries' already resolved values through the
       // read-only view.
       entry.setValue(resolveParamValue(key, (String)entry.getValue(), Collections.unmodifiableMap(map), extFileMapCache, useSystemByDefault));
     }
   }
 }

 /**
  * Resolve references in given <tt>paramValue</tt> for given <tt>paramName</tt>
  * from given <tt>embeddedValues</tt> map, <tt>extProps</tt> properties map, or from system store by default.
  * @param paramName Given parameter name
  * @param paramValue param value, will be resolved references
  * @param embeddedValues embedded values map
  * @param extFileMapCache extension file properties
  * @param useSystemByDefault
  * @return resolved param value
  */
 public static String resolveParamValue(String paramName, String paramValue,
                                        Map embeddedValues, Map extFileMapCache, boolean useSystemByDefault) {
   // Seeded with the parameter's own name, so a value referring to itself is rejected. Each
   // reference maps to the length of the text after its substituted value.
   Map linksMap = new Hashtable();
   linksMap.put(paramName, 0);
   int i = 0;
   // Rescans from the start after every splice, so references inside a substituted value are
   // expanded too: test3="${test}eeee" with test="mmmm" gives "mmmmeeee".
   while((i = StringUtils.indexOf(paramValue, "${")) >= 0) {
     int j = StringUtils.indexOf(paramValue, "}", i);
     // A "${" with no closing "}" stops resolution and leaves the rest of the value as it is.
     if(0 < j) {
       String ref = StringUtils.trim(StringUtils.substring(paramValue, i + 2, j));
       if(StringUtils.isEmpty(ref)) throw new RuntimeException("Empty reference in '" + paramName + "' definition");
       // References whose substituted value ends at or before i are done; only those whose value
       // holds this reference stay, so a reference used again later is no recursion.
       for(Iterator links = linksMap.values().iterator(); links.hasNext();)
        if(paramValue.length() - (Integer)links.next() <= i) links.remove();
       if(linksMap.size() > 50) throw new RuntimeException("Too long definition sequence for '" + paramName + "'");
       if(linksMap.containsKey(ref)) throw new RuntimeException("Parameter " + paramName + " defined recursively by reference " + ref);
       // Splits at the first "|" only: "a|b|c" gives name "a" and file "b|c". Empty tokens are
       // kept, so "|f" yields an empty name, which is rejected below.
       String[] tokens = StringUtils.splitPreserveAllTokens(ref, "|", 2);
       for(int k = 0; k < tokens.length; k++)
        tokens[k] = StringUtils.trim(tokens[k]);
       if(StringUtils.isEmpty(tokens[0])) throw new RuntimeException("Empty reference parameter name in '" + paramName + "' definition");
       Map currentMap = embeddedValues;
       if(tokens.length > 1) {
         if(StringUtils.isEmpty(tokens[1])) throw new RuntimeException("Empty reference file name for '" + tokens[0] + "' in '" + paramName + "' definition");
         // The cache key is the file name as written, opened relative to the working directory.
         currentMap = (Map)extFileMapCache.get(tokens[1]);
         if(currentMap == null) {
           Properties props = new Properties();
           FileInputStream fis = null;
           try {
             fis = new FileInputStream(tokens[1]);
             // The ".xml" extension is matched case-insensitively; any other file is read in
             // key=value format.
             if(StringUtils.equalsIgnoreCase(FilenameUtils.getExtension(tokens[1]), "xml"))
              props.loadFromXML(fis);
             else
              props.load(fis);
             // A file's own references resolve only against that file's entries, without system
             // properties.
             parse(props);
           }
           catch (IOException e) {
             // IO failures surface unchecked; the stream is closed either way.
             throw new RuntimeException(e);
           } finally {
             IOUtils.closeQuietly(fis);
           }
           currentMap = props;
           extFileMapCache.put(tokens[1], props);
         }
       }
       String value = null;
       // getProperty also consults any defaults of the Properties.
       if(currentMap instanceof Properties)
        value = ((Properties)currentMap).getProperty(tokens[0]);
       else
        value = (String)currentMap.get(tokens[0]);
       // System properties are tried only when useSystemByDefault is set; otherwise a missing
       // value fails.
       if(value == null && (
        !useSystemByDefault || (value = System.getProperty(tokens[0])) == null))
        throw new RuntimeException("Value for reference " + tokens[0] + " not found");
         
       // Splice: "bbbb${test}eeee" with i=4, j=10, length 15 keeps left 4 "bbbb", then "mmmm",
       // then right 15-10-1=4 "eeee".
       paramValue = StringUtils.left(paramValue, i) + value + StringUtils.right(paramValue, paramValue.length() - j - 1);

       // The whole reference, including any file part, is recorded so its substituted value cannot
       // bring it back.
       linksMap.put(ref, paramValue.length() - i - value.length());

     } else break;
   }
   return paramValue;
 }

  public static void main(String[] args) {
    Map map = new Hashtable();
    map.put("test", "mmmm");
    map.put("test1", "bbbb${test}eeee${test2}ddd${test3|appmod.cfg}");
    map.put("test2", "bbbb${test|appmod.cfg}");
    map.put("test3", "${test}eeee");
    parse(map, false);
    System.out.println(map);
    Cfg.getProperty("test");
  }
  public static String classVersion() {
		return "$Id: WSDDParamsSupport.java,v 1.3 2010/05/07 07:20:58 jdoe Exp $";
	}
}
