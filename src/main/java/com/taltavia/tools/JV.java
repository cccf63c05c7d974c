package com.taltavia.tools;

import com.taltavia.tools.utils.StringUtils;
import com.taltavia.tools.utils.SystemUtils;

/**
* this class defines main method which returns as exit code jvm version as integer.
*/
public class JV
{
	public static void main(String[] args)
	{
		System.exit(Integer.parseInt(StringUtils.remove(SystemUtils.JAVA_SPECIFICATION_VERSION,".")));
	}
}
