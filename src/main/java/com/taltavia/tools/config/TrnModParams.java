package com.taltavia.tools.config;

/**
 * Interface contains common constants names for transformation module parameters
 */
public interface TrnModParams {
	
	/** Resource directory with given config and provider files */
	String SIG_FILES_DIR_PARAM = "sigFilesDir";

	/** Temp directory for incoming files */
	String TMP_FILES_DIR_PARAM = "tmpFilesDir";

	/** Transformers modules directory */
	String TRAN_MOD_DIR_PARAM = "trnModDir";

	/**
	 * Property key "appModDir", which must be spelled exactly this way in the configuration file.
	 */
	String APP_MOD_DIR_PARAM = "appModDir";

	/** Decode/Encode file uri value */
	String TRAN_MOD_URLENCODE_PARAM = "trnModURLEncode";
	
	/** UriCharset value */
	String TRAN_MOD_URI_CHARSET_PARAM = "trnModUriCharset";
}
