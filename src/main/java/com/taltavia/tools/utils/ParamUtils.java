package com.taltavia.tools.utils;

/**
 * Набор утилитных функций для работы с параметрами
 */
public class ParamUtils {

	/** Символы - разделители имени параметра */
	private static final String SEPARATOR_CHARS = "._";

	/**
	 * Переводит имя параметра в форму его синонима
	 * на основании формального имени
	 * 
	 * @example
	 *  smart.test.someParam -> smartTestSomeParam
	 * @param name формальное имя параметра
	 * @return имя-синоним параметра
	 */
	public static final String getSynonymName(String name) {
		// Adjacent separators keep empty tokens, for example "a..b" gives ["a", "", "b"]; empty
		// tokens are skipped below.
		String nameElements[] = 
			StringUtils.splitPreserveAllTokens(name, SEPARATOR_CHARS);
		StringBuffer synonym = new StringBuffer(name.length());
		
		if (nameElements.length > 1) {
			// Only a multi-part name gets its first letter lowered: "Smart.test" becomes
			// "smartTest".
			synonym.append(StringUtils.uncapitalize(nameElements[0]));
			for (int i = 1; i < nameElements.length; i++) {
				if (nameElements[i].length() > 0) {
					// Each later element has only its first character upper-cased: "my_param.x"
					// becomes "myParamX".
					synonym.append(nameElements[i].substring(0, 1).toUpperCase());
					synonym.append(StringUtils.substring(nameElements[i], 1));					
				}
			}
		} else {
			// A name with no separator is returned unchanged, so "Smart" stays "Smart".
			synonym.append(nameElements[0]);
		}
		
		return synonym.toString();
	}
}
