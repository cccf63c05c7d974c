package com.taltavia.tools.utils;

import org.apache.commons.codec.binary.Hex;

/**
 * The Hex of commons-codec, under the name the tools use.
 */
public class HexUtils extends Hex {
}
