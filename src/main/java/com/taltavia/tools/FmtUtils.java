/*
 * Static helpers that turn numbers into bytes and back, bytes into hex text and back, run a DES
 * cipher-feedback stream over a buffer in place, and parse or format dates. Byte order is
 * little-endian, except in the Net methods (big-endian) and the DCB pair (packed decimal, two
 * digits per byte). The methods share no state. Every multi-byte reader builds on unpackUByte, and
 * each pack method has an unpack partner that reads the same layout.
 */
package com.taltavia.tools;

import is.logi.crypto.keys.DESKey;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FmtUtils
{
		public static void packShort( byte[] buf, int off, short number )
		{
				buf[off+0] = (byte)(number >>>  0 & 0xFF);
				buf[off+1] = (byte)(number >>>  8 & 0xFF);
		}
		public static void packInt( byte[] buf, int off, int number )
		{
				buf[off+0] = (byte)(number >>>  0 & 0xFF);
				buf[off+1] = (byte)(number >>>  8 & 0xFF);
				buf[off+2] = (byte)(number >>> 16 & 0xFF);
				buf[off+3] = (byte)(number >>> 24 & 0xFF);
		}
		public static void packLong( byte[] buf, int off, long number )
		{
				buf[off+0] = (byte)(number >>>  0 & 0xFF);
				buf[off+1] = (byte)(number >>>  8 & 0xFF);
				buf[off+2] = (byte)(number >>> 16 & 0xFF);
				buf[off+3] = (byte)(number >>> 24 & 0xFF);
				buf[off+4] = (byte)(number >>> 32 & 0xFF);
				buf[off+5] = (byte)(number >>> 40 & 0xFF);
				buf[off+6] = (byte)(number >>> 48 & 0xFF);
				buf[off+7] = (byte)(number >>> 56 & 0xFF);
		}
		/**
		 * The final cast wraps values above 0x7FFF, so bytes 00 80 give -32768 rather than 32768;
		 * unpackUShort gives the unsigned reading.
		 */
		public static short unpackShort( byte[] buf, int off )
		{
				int b0 = unpackUByte( buf, off + 0 );
				int b1 = unpackUByte( buf, off + 1 );
				return (short)( ( b1 << 8 ) + ( b0 << 0 ) );
		}
		public static int unpackInt( byte[] buf, int off )
		{
				int b0 = unpackUByte( buf, off + 0 );
				int b1 = unpackUByte( buf, off + 1 );
				int b2 = unpackUByte( buf, off + 2 );
				int b3 = unpackUByte( buf, off + 3 );
				return ( b3 << 24 ) + ( b2 << 16 ) + ( b1 << 8 ) + ( b0 << 0 );
		}
		public static long unpackLong( byte[] buf, int off )
		{
				// Bytes off+4..off+7 form the high half. The low half is masked with 0xFFFFFFFFL
				// so that a low int with its top bit set is not sign-extended and subtracted from
				// the result.
				long n = ( long )unpackInt( buf, off+4 ) << 32;
				n += unpackInt( buf, off ) & 0xFFFFFFFFL;
				return n;
		}
		/**
		 * Writes value as big-endian packed decimal, filling from the last byte backwards; digits
		 * beyond 2*len are dropped. Example: value 1234 with len 3 gives 00 12 34.
		 */
		public static void putDCB( byte[] buf, int off,int len, long value )
		{
				for (int i = 0; i < len; i++)
						buf[ off + i ] = 0;
				for (int i = 0; i < len; i++)
				{
						int r = (int)(value % 100);
						value /= 100;
						buf[ off + len - 1 - i ] = (byte)( 16 * (r/10) + r%10);
				}
		}
		public static long getDCB( byte[] buf, int off,int len )
		{
				long val = 0;
				for (int i = 0; i < len; i++)
						val = val * 100 + unpackUByte(buf,off+i) /16 * 10 + unpackUByte(buf,off+i) %16;
				return val;
		}
		public static long unpackUInt(byte[] buf,int off)
		{
			long b0 = unpackUByte( buf, off + 0 );
			long b1 = unpackUByte( buf, off + 1 );
			long b2 = unpackUByte( buf, off + 2 );
			long b3 = unpackUByte( buf, off + 3 );
			// The bytes are widened to long before shifting, so a top byte of 0x80 or more gives a
			// positive result up to 4294967295 instead of a negative int.
			return b3 << 24 | b2 << 16 | b1 << 8 | b0 << 0;
		}
		public static int unpackUShort(byte[] buf,int off)
		{
			int b0 = unpackUByte( buf, off + 0 );
			int b1 = unpackUByte( buf, off + 1 );
			  return  b1 << 8 | b0 << 0;
		}
		public static void packUInt(byte[] buf,int off,long number)
		{
				buf[off+0] = (byte)(number >>>  0 & 0xFF);
				buf[off+1] = (byte)(number >>>  8 & 0xFF);
				buf[off+2] = (byte)(number >>> 16 & 0xFF);
				buf[off+3] = (byte)(number >>> 24 & 0xFF);
		}
		public static void packUShort(byte[] buf,int off,int number)
		{
				buf[off+0] = (byte)(number >>>  0 & 0xFF);
				buf[off+1] = (byte)(number >>>  8 & 0xFF);
		}
		public static void packUByte(byte[] buf,int off,int number)
		{
				buf[off+0] = (byte)(number >>>  0 & 0xFF);
		}
		public static int unpackUByte(byte[] buf,int off)
		{
				// Maps the signed range -128..-1 onto 128..255, so (byte)0xFF gives 255.
				return ((buf[off] >= 0)?buf[off]:(256+buf[off]));
		}

		public static String toHexString(byte[] buf)
		{
				if (buf == null)
						return "(null)";
				StringBuffer str=new StringBuffer();
				for (int i=0;i<buf.length;i++)
				{
						str.append(Fmt.fmt(buf[i],2,5));
				}
				return str.toString();
		}

		public static byte[] parseHexString(String arg)
		{
			// Reads two hex digits per byte, so "0aFF" gives 0x0A, 0xFF. A non-hex pair, or an odd
			// length where the last substring runs past the end, throws inside the try; the method
			// then prints the input and returns null.
			byte[] buf=new byte[arg.length()/2];
			try
			{
				for (int i=0;i<arg.length();)
				{
					buf[i/2] = (byte)Integer.parseInt(arg.substring(i,i+2),16);
					i+=2;
				}
			}
			catch(RuntimeException e)
			{
				System.err.println("Bad string format to parse :<"+arg.toString()+"> "+e.toString());
				return null; 
			}
			return buf;
		}

		public static void Encrypt(byte[] key, byte[]vector, byte[] buf)
		{
			if (key == null||vector == null || buf == null)
			{
				System.err.println("Encrypt(): bad parameters");
				return;
			}
			// Each round encrypts vector in place to get keystream and XORs up to vector.length
			// bytes of buf with it. The resulting cipher text is stored back into vector as the
			// next register, so vector ends changed and decrypting needs the initial vector again.
			DESKey cip = new DESKey(key);
			for (int i = 0, len = 0; i<buf.length; i+=len)
			{
				cip.encrypt(vector, 0, vector, 0);
				len = (len =buf.length-i)> vector.length  ? vector.length : len;
				for (int j = 0; j < len; j++){
					buf[i+j] = (byte)(buf[i + j] ^ vector[j]);
					vector[j] = buf[i+j];
				}
			}
		}
		public static void Decrypt(byte[] key, byte[]vector, byte[] buf)
		{
			if (key == null||vector == null || buf == null)
			{
				System.err.println("Decrypt(): bad parameters");
				return;
			}
			DESKey cip=new DESKey(key);
			for (int i = 0, len=0; i < buf.length; i+=len)
			{
				// Decryption also runs the block cipher forward, because the keystream is rebuilt
				// from the same cipher-text registers that Encrypt used.
				cip.encrypt(vector,0,vector,0);
				len = (len =buf.length-i)> vector.length  ? vector.length : len;
				for (int j=0;j<len;j++)
				{
					// the cipher text is fed back, as Encrypt does
					byte c = buf[i+j];
					buf[i+j] = (byte)(vector[j]^c);
					vector[j] = c;
				}
			}
		}
		public static int unpackUByte( byte number )
		{
			return ((number >= 0)? number : (256 + number));
		}
		public static byte[] PackNetInt(int num)
		{
			byte [] buf=new byte[4];
			// Network order, most significant byte first: 0x01020304 becomes 01 02 03 04.
			buf[3] = (byte)(num >>>  0 & 0xFF);
			buf[2] = (byte)(num >>>  8 & 0xFF);
			buf[1] = (byte)(num >>> 16 & 0xFF);
			buf[0] = (byte)(num >>> 24 & 0xFF);
			return buf;
		}
		public static int UnpackNetInt(byte[] buf)
		{
		    int b0 = unpackUByte( buf, 0 );
		    int b1 = unpackUByte( buf, 1 );
		    int b2 = unpackUByte( buf, 2 );
		    int b3 = unpackUByte( buf, 3 );
		    return ( b0 << 24 ) + ( b1 << 16 ) + ( b2 << 8 ) + ( b3 << 0 );
		}
		
		public static Date parseDate(String format, String date, TimeZone tz)
		{
			SimpleDateFormat fm=new SimpleDateFormat(format);
			// A null zone falls back to GMT, while the two-argument overload passes the JVM
			// default zone.
			if (tz != null)
				fm.setTimeZone(tz);
			else
				fm.setTimeZone(TimeZone.getTimeZone("GMT"));
			ParsePosition pos=new ParsePosition(0);
			// The ParsePosition form returns null on failure instead of throwing, and ignores any
			// text after the matched part.
			return fm.parse(date,pos);
		}
		public static Date parseDate(String format, String date)
		{
			return parseDate(format,date,TimeZone.getDefault());
		}
		public static String date2String(Date aDate,String format)
		{
			SimpleDateFormat fm=new SimpleDateFormat(format);
			return fm.format(aDate);
		}
}
