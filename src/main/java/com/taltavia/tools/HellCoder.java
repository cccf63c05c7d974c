/*
 * Reads a file of printable text and turns every four characters (six bits each, offset from the
 * space byte) into three bytes. The result is parsed as a PKCS#7 structure so it can be logged.
 * Both the decoded bytes and a re-encoding of them are written to files. decode and encode reverse
 * each other for inputs that leave 0, 2 or 3 trailing characters; encode never leaves exactly one.
 */
package com.taltavia.tools;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.log4j.Category;

import sun.security.pkcs.PKCS7;

public class HellCoder
{
	static Category cat=Category.getInstance(HellCoder.class.getName());
	
	public static void main(String[] arg)
	{
		try
		{
			cat.info("Test me");
			
			FileInputStream in=new FileInputStream("/tmp/uu.dat");
			byte [] buf;
			try
			{
				buf=new byte[(int)in.getChannel().size()];
				new DataInputStream(in).readFully(buf);
			}
			finally
			{
				in.close();
			}
			byte[] outbuf=decode(buf);
			PKCS7 sign=new PKCS7(outbuf);
			
			cat.info(sign.toString());
			FileOutputStream fos=new FileOutputStream("/tmp/uuout.dat");
			try
			{
				fos.write(outbuf);
			}
			finally
			{
				fos.close();
			}
			byte[] redata=encode(outbuf);
			FileOutputStream fos2=new FileOutputStream("/tmp/uuout2.dat");
			try
			{
				fos2.write(redata);
			}
			finally
			{
				fos2.close();
			}
		}
		catch (Exception e)
		{
			cat.error(e.getMessage(),e);
		}
	}
	/** uudecode-style: every 4 characters (6 bits each, offset by space) give 3 bytes */
	public static byte[] decode(byte[] inbuffer)
	{
		int n=inbuffer.length;
		// Three bytes per full group, plus one fewer than the leftover characters: 7 characters
		// give 3 + 2 = 5 bytes.
		int xx=(n/4)*3+(n%4>0?n%4-1:0);
		byte[] outbuffer=new byte[xx];
		int i=0,j=0;
		// Space byte in the platform charset; each character holds its six-bit value plus this
		// byte.
		byte sp=(new String(" ")).getBytes()[0];
		while (n > 3)
		{
			byte a,b,c,d;
			a=(byte)(inbuffer[i++] - sp);
			b=(byte)(inbuffer[i++] - sp);
			c=(byte)(inbuffer[i++] - sp);
			d=(byte)(inbuffer[i++] - sp);
			
			outbuffer[j++] = (byte)((a<<2&0xFC)|((b>>4)&3));
			outbuffer[j++] = (byte)((b<<4&0xf0)|((c>>2)&0xf));
			outbuffer[j++] = (byte)((c<<6&0xc0)|d);
			n-=4;
		}
		if(n>0)
		{
			byte a,b;
			a=(byte)(inbuffer[i++] - sp);
			b=(byte)(inbuffer[i++] - sp);
			outbuffer[j++] = (byte)((a<<2&0xfc)|(b>>4&3));
			if(n==3)
			{
				byte c=(byte)(inbuffer[i++] - sp);
				outbuffer[j++] = (byte)((b<<4&0xf0)|(c>>2&0xf));
			}
		}
		return outbuffer;
	}
	private static byte ENC(byte a)
	{
		byte sp=(new String(" ")).getBytes()[0];
		// Masking to six bits also drops the sign-extension bits left by the callers' shifts of
		// negative bytes, so results stay within space..space+63.
		return (byte)((a & 0x3f) + sp);
	}
	/** uuencode-style: every 3 bytes give 4 characters (6 bits each, offset by space) */
	public static byte[] encode(byte[] inbuffer)
	{
		// Sized with spare room, then copied to an exact-length array at the end; 5 input bytes
		// give 4 + 3 = 7 characters.
		byte[] outbuffer= new byte[(inbuffer.length/3)*4+8];
		int n=inbuffer.length;
		int j=0;
		int p=0;
		while(n > 2)
		{
			outbuffer[j++] = ENC((byte)(inbuffer[p+0] >> 2));
			outbuffer[j++] = ENC((byte)(((inbuffer[p+0] << 4) & 0x30) |
									(inbuffer[p+1] >> 4 & 0x0f)));
			outbuffer[j++] = ENC((byte)(((inbuffer[p+1] << 2) & 0x3c) |
									(inbuffer[p+2] >> 6 & 0x03)));
			outbuffer[j++] = ENC((byte)(inbuffer[p+2] & 0x3f));
			p += 3;
			n -= 3;
		}
		if(n>0)
		{
			byte a,b;
			outbuffer[j++] = ENC((byte)(inbuffer[p+0] >> 2));
			a=(byte)(((inbuffer[p+0] << 4) & 0x30));
			if (n==2)
			{
				a|= ((inbuffer[p+1] >> 4) & 0x0f);
				b=(byte)(((inbuffer[p+1] << 2) & 0x3c));
				outbuffer[j++] = ENC(a);
				outbuffer[j++] = ENC(b);
			}
			else
			{
				outbuffer[j++] = ENC(a);
			}
		}
		byte[] bt=new byte[j];
		for(int i=0;i<j;i++)
				bt[i]=outbuffer[i];
		return bt;
	}
}
