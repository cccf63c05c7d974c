/*
 * Java side of a native session with a crypto service; the static initializer loads the
 * provider-ftc library and rejects a binary whose version differs from JNI_DLL_BIN_VER.
 * startSession, a native static method, returns instances that keep the session number, host and
 * port. Hashing, signing, verifying, key and cipher operations are native, with Java overloads
 * that fill in GOST2001 and a null password as defaults. A GPKClientCache can be attached with
 * setCache: close hands the client back to it, closeFatal and finalize ask it to close the client,
 * and an optional daemon timer closes the client through it after a set number of seconds.
 */
package com.taltavia.security.gpk;

import org.apache.log4j.Logger;

public class GPKClient {
        /**
         * Version the loaded native library must report through get_jni_dll_bin_ver; any other
         * value stops class initialization.
         */
        public static final int JNI_DLL_BIN_VER = 1;

		/**
		 * Native session number, printed in hex by the log lines and in decimal by toString.
		 */
		private long session = 0;

		private String host = null;

		private int port = 0;

		
		private GPKClientCache cache;
		private Thread thread = null;
		
		static {
		        Logger log = Logger.getLogger(GPKClient.class);
		
		        try {
		                log.debug("<init>: Load native library for PROVIDER FTC");
		                System.loadLibrary("provider-ftc");
		
		                int loadedLibraryVersion = get_jni_dll_bin_ver();
		                // This exception escapes the static initializer, so the class fails to
		                // initialize. Only UnsatisfiedLinkError is caught: a missing library is
		                // logged as fatal, the class still loads, and native methods then throw
		                // when called.
		                if ( loadedLibraryVersion != JNI_DLL_BIN_VER ) {
		                        throw new IllegalArgumentException( String.format("current provider-ftc binary " +
		                                "library version (%d) is incompatible with %d", loadedLibraryVersion, JNI_DLL_BIN_VER) );
		                }
		
		                log.debug("<init>: Library for PROVIDER FTC loaded");
		        } catch (UnsatisfiedLinkError x) {
		                log.fatal("<init>: " + x.getLocalizedMessage(), x);
		        }
		}

		public native static GPKClient startSession(String host, String port) throws GPKClientException;

		/**
		 * Private and not called from Java here; the port text must be a decimal number, otherwise
		 * Integer.parseInt throws NumberFormatException.
		 */
		private GPKClient(String host, String port,long session){
		       Logger log = Logger.getLogger(GPKClient.class);
		       
		       log.debug(
		                new StringBuilder("GPKClient: <-> host=").append(host).append(" port=").append(port)
		                .append( " session = 0x" )
		                .append( Long.toString(session, 16).toLowerCase() )
		                .toString() );
		       
			this.session  =session;
			this.host = host;
			this.port = Integer.parseInt(port);
		}

		/**
		 * Routes collection through closeFatal, which asks the cache, if one is attached, to close
		 * this client.
		 */
		protected void finalize() throws Throwable {
		        Logger log = Logger.getLogger(GPKClient.class);
		
		        if (log.isDebugEnabled()) {                
		                log.debug("finalize: <- ");
		        }
		
		        closeFatal();
		        super.finalize();
		
		        if (log.isDebugEnabled()) {                
		                log.debug("finalize: -> ");
		        }
		}

		private long getSession(){
		        Logger log = Logger.getLogger(GPKClient.class);
		
		        if (log.isDebugEnabled())
		                log.debug( new StringBuilder("getSession: ").append(super.toString()).toString() );

                log.debug(
                        new StringBuilder("getSession: <-> session = 0x")
                        .append( Long.toString(session, 16).toLowerCase())
                        .toString() );

			return session;
		}

		private void setSession(long session){
		        Logger log = Logger.getLogger(GPKClient.class);
		
		        if (log.isDebugEnabled())
		                log.debug(new StringBuilder("setSession: ").append(super.toString()).toString());

                log.debug(
                        new StringBuilder("setSession: <->session = 0x")
                        .append( Long.toString(session, 16).toLowerCase())
                        .toString() );
			
			this.session = session;
		}

		/**
		 * Attaches the cache and restarts the timeout: any running timer is interrupted, and when
		 * checkTimeout is positive a daemon thread sleeps that many seconds (30 gives 30000 ms)
		 * and then calls closeGPKClient on the cache passed here. An interrupt ends the timer
		 * without closing; the thread holds the parameter, not the field, so clearCache does not
		 * stop it.
		 */
		public synchronized void setCache(GPKClientCache cache, int checkTimeout) {
			this.cache = cache;
			
			if (thread != null && thread.isAlive()) {
				thread.interrupt();
				this.thread = null;
			}
			
			if (checkTimeout > 0) {
				this.thread = new Thread(new Runnable() {
					public void run() {
						Logger log = Logger.getLogger(GPKClient.class);
						try {
	                        if (log.isDebugEnabled())
	                                log.debug("run: <- begin timeouter");
							Thread.sleep(checkTimeout*1000);
							cache.closeGPKClient(GPKClient.this);
	                        if (log.isDebugEnabled())
	                                log.debug("run: -> end timeouter");
						} catch (InterruptedException e) {
	                        if (log.isDebugEnabled())
	                                log.debug("run: -> stop timeouter");
						} catch (GPKClientException e) {
	                        log.error("run: ", e);
						}
					}
				},"gkpClient[host="+host+" port="+port+" sessionId="+session+"] - timeouter");
				thread.setDaemon(true);
				thread.start();
			}
		}
		
		/**
		 * Only detaches the cache, so close and closeFatal then do nothing; a running timer is
		 * left alone.
		 */
		public synchronized void clearCache() {
			this.cache = null;
		}

		public String toString(){
			return "GPKClient[host="+host+" port="+port+" sessionId="+session+"]";
		}

		native void endSession() throws GPKClientException;


		/**
		 * Hands the client back to the cache with checkinGPKClient; without a cache nothing
		 * happens and endSession is not called.
		 */
		public synchronized void close() throws GPKClientException {
			if (cache != null) {
				cache.checkinGPKClient(GPKClient.this);
			}
		}

		public  synchronized  void closeFatal()  throws GPKClientException {
			if (cache != null) {
				cache.closeGPKClient(this);
			}
		}

		/**
		 * The md5 flag is not read; GOST2001 is used in both cases.
		 */
		public void createHash(boolean md5) throws GPKClientException {
			GPKAlgorithm alg = GPKAlgorithm.GOST2001;
			createHash(alg);
		}
		
		/**
		 * null selects GOST2001; the enum's code is what the native createHash receives.
		 */
		public void createHash(GPKAlgorithm algorithm) throws GPKClientException {
			if (algorithm==null) {
				algorithm = GPKAlgorithm.GOST2001;
			}
			
			int alg = algorithm.getCode();
			createHash(alg);
		}

		public void getKeyHandle(String alias, GPKAlgorithm algorithm) {
			getKeyHandle(alias,null,algorithm);
		}

		public void getKeyHandle(String alias) {
			getKeyHandle(alias,null,GPKAlgorithm.GOST2001);
		}


		public void getKeyHandle(String alias, String password) {
			getKeyHandle(alias,password,GPKAlgorithm.GOST2001);
		}

		/**
		 * null selects GOST2001, and the algorithm code goes first in the native call's argument
		 * order.
		 */
		public void getKeyHandle(String alias, String password, GPKAlgorithm algorithm) {
			if (algorithm==null) {
				algorithm = GPKAlgorithm.GOST2001;
			}
			
			int alg = algorithm.getCode();

			getKeyHandle(alg, alias, password);
		}

		public native void createHash(int algorithm);

		public native void hashData(byte[] data) throws GPKClientException;

		public native byte[] signHash() throws GPKClientException;

		public native byte[] getHash() throws GPKClientException;

		public native boolean verifySignature(byte[] message, byte[] signature) throws GPKClientException;

		public native boolean verifyMsgPro(byte[] alias, byte[] data, byte[] signature) throws GPKClientException;

		public native byte[] signMsgPro(byte[] data) throws GPKClientException;

		public native void getKeyHandle(int algorithm, String alias, String password);

		public native void addCipherCertificate(byte[] certificate) throws GPKClientException;

		public native void cipherStart(boolean encrypt) throws GPKClientException;

		public native void cipherWrite(byte[] indata) throws GPKClientException;

		public native byte[] cipherRead() throws GPKClientException;

		public native void cipherEnd() throws GPKClientException;

		public static native int get_jni_dll_bin_ver();

}
