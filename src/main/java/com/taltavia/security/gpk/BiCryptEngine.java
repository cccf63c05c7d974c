/*
 * Wraps a single native cryptobox connection as a process-wide singleton and uses it to sign data
 * and to verify signatures. getInstance creates the instance once and calls init, which reads
 * logging settings from system properties and opens the connection through bcr_begin, keeping the
 * returned connector bytes in connectorId. getSign and verifySign run under the shared static lock
 * and pass those bytes to the native sign or verify call. On a missing connector or a non-zero
 * error code they spend one retry: reInit ends the old connection and opens a new one, and the
 * method calls itself once more. finalize ends the connection when the instance is collected.
 */
package com.taltavia.security.gpk;

import com.taltavia.tools.FmtUtils;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class BiCryptEngine {
        
        protected Logger log = Logger.getLogger(getClass());    
        
        /**
         * Checked once without the lock and again inside it in getInstance, so the lock is only
         * taken while no instance exists yet; volatile makes the assignment visible to threads
         * doing the first check.
         */
        private static volatile BiCryptEngine ourInstance = null;
        
        /**
         * Public static monitor shared by getInstance, getSign and verifySign, so sign and verify
         * calls through this class never overlap and tryCount is only changed while it is held.
         */
        public static final Object lock = new Object();
        
        /**
         * Holds the connector bytes of the open native connection; nothing in Java assigns
         * Data.data, so the native bcr_begin call fills them. init replaces the holder and sets it
         * to null when connecting fails, which getSign and verifySign treat as a broken
         * connection.
         */
        private Data connectorId = new Data(50);
        private String host="";
        private String port="";
        /**
         * Retries already spent on the current sign or verify call: 0 normally, 1 while the single
         * retry runs, and reset to 0 on success or before throwing.
         */
        int tryCount =0;

        // Refers to GPKClient, the class that loads the native library
        static {
                try {
                        // Forcing GPKClient to initialize runs its library loading and version
                        // check before any bcr_ method here can be called; the checked exception
                        // becomes NoClassDefFoundError so this class fails to initialize too.
                        Class.forName(GPKClient.class.getName());
                } catch (ClassNotFoundException e) {
                        throw new NoClassDefFoundError(e.getMessage());
                }
        }

        /**
         * Only the host and port of the first call are used; later calls return the existing
         * instance whatever they pass. The instance is assigned before init runs, so if init
         * throws it stays the singleton with a null connectorId. The next getSign or verifySign
         * then takes the retry path, which calls init again with the stored host and port.
         */
        public   static  BiCryptEngine getInstance(String host, String port) throws GPKClientException {
                if (ourInstance==null) { 
                        synchronized (lock ) { 
                                if (ourInstance==null) { 
                                        ourInstance = new  BiCryptEngine();
                                        ourInstance.init(host,port);
                                }
                        }

                }
                return ourInstance;
        }

        /**
         * Only logs; the connection is opened by init, which getInstance calls right after
         * construction.
         */
        private    BiCryptEngine() { 

                if (log.isDebugEnabled()){
                        log.debug("BiCryptEngine: <- ");        
                }                
                

                if (log.isDebugEnabled()){
                        log.debug("BiCryptEngine: -> ");        
                }                

        }
        
        /**
         * Stores host and port for later reconnects, replaces connectorId with a fresh holder and
         * opens the connection; on a non-zero code it leaves connectorId null and throws
         * GPKClientException carrying that code.
         */
        private void init(String host, String port) throws GPKClientException {
                if (log.isDebugEnabled()){
                        log.debug("init: <- host="+host+" port="+port);        
                }                
        	this.host =host;
        	this.port= port;
        	connectorId = new Data(50);
                if (log.isDebugEnabled()){
                        log.debug("init: <- try count="+tryCount);        
                }  
                

                if (log.isDebugEnabled()){
                        log.debug("init: Connecting to the cryptobox server...");
                }
                        
                // An empty log name and level 0 are passed to the native side when these system
                // properties are absent.
                String logName = System.getProperty( "com.taltavia.security.cryptobox.log", "" );
                String logLevel = System.getProperty( "com.taltavia.security.cryptobox.loglevel", "0" );
                
                // A level that is not a number, such as "debug", falls back to 0 rather than
                // failing the connection.
                int loglevel=0;
                try {
                	loglevel = Integer.parseInt(logLevel);
                }catch (NumberFormatException e) {
                	loglevel=0;
                }

                // On 0 the code goes on to read connectorId.data, which the debug line below
                // prints as hex.
                int  errCode =        bcr_begin(connectorId,logName,loglevel,host,port);
                
                if( errCode != 0 ) {
                        log.error("init: errCode="+errCode);
                        connectorId = null;
                        throw new GPKClientException("Error while connecting to cryptobox server", errCode);
                }
                        
                if (log.isDebugEnabled()){
                        log.debug("init: Connected with connectorId.data="+FmtUtils.toHexString(connectorId.data));
                }            

                if (log.isDebugEnabled()){
                	log.debug("init: -> tryCount="+tryCount);        
                }  
        }
        
        /**
         * Closes the current native connection if there is one and opens a new one with the stored
         * host and port. Failures of both steps are only logged: a failed init leaves connectorId
         * null, so the caller's retry finds no connector and throws GPKClientException with code
         * -1.
         */
        private void reInit() {
        	if (log.isDebugEnabled()){
        		log.debug("reInit: <- ");        
        	}  

        	if (connectorId!=null && connectorId.data!=null) {
        		try {
        			bcr_end(connectorId.data);
        		}catch (Exception e) {
        			log.error("reInit: "+e.getMessage(),e);
        		}
        	}
        	try {
        		init(host, port);
        	}catch (Exception e) {
        		
        		log.error("reInit: "+e.getMessage(),e);
        	}

        	if (log.isDebugEnabled()){
        		log.debug("reInit: -> ");        
        	}   		
        }

        /**
         * Signs data with the key named by alias and returns the signature bytes. A missing
         * connector or a non-zero code from bcr_sign_data triggers one reconnect and one recursive
         * retry; the lock is reentrant, so the retry re-enters it on the same thread. Trace: a
         * first failure with tryCount 0 sets it to 1, reconnects and retries; a second failure
         * sees 1, resets it to 0 and throws; a success at any point resets it to 0.
         */
        public byte[] getSign(byte[] alias, byte[] data) throws GPKClientException {

                if (log.isDebugEnabled()){
                        log.debug("getSign: <- connectorId="+connectorId+" tryCount="+tryCount+" aliasbytes="+ FmtUtils.toHexString(alias) +" data="+FmtUtils.toHexString(data));        
                }            

                synchronized(lock){
                        // connectorId is null after a failed init; an empty data array is treated
                        // the same way, as no connection.
                        if (connectorId==null || connectorId.data.length==0) {
                                log.error("getSign: Tryout ["+(tryCount+1)+"] failed.");
                                if (tryCount<1){
                                        tryCount++;
                                        reInit();
                                        return getSign(alias,data);
                                }                                else {
                                        tryCount=0;
                                        throw new GPKClientException("Error while sign data",-1);
                                }
                        }        

                        // Output holder for the native call, which supplies sign.data; 8192 is
                        // given as the holder's max.
                        Data sign =new Data(8192);

                        int errCode = bcr_sign_data(connectorId.data,alias,data,sign);  
                        if( errCode != 0 ) {
                        
                                log.error("getSign: Tryout ["+(tryCount+1)+"] failed. ErrCode="+errCode);
                                if (tryCount<1){
                                        tryCount++;
                                        reInit();
                                        return getSign(alias,data);
                                }                                else {
                                        tryCount=0;
                                        throw new GPKClientException("Error while sign data",errCode);
                                }
                        }
                        // Reset before returning so the next call starts with its own retry.
                        tryCount=0;
                        

                        // The returned array is a separate copy of sign.data, of the same length.
                        byte[] signData= new byte[sign.data.length];
                        

                        System.arraycopy(sign.data,0,signData,0,sign.data.length);
                
                        if (log.isDebugEnabled()){
                                log.debug("getSign: -> signature="+FmtUtils.toHexString(signData));        
                        }  
                
                        return signData;
                }
        }
        
        /**
         * Returns true only when the alias the native call reports in keyalias equals the caller's
         * alias byte for byte, so a signature that verifies under another key's alias gives false.
         * Error handling and the single retry follow the same steps as getSign, with -1 as the
         * code when no connector exists.
         */
        public boolean verifySign(byte[] data, byte[] signature, String keyStorage, byte[] alias) throws GPKClientException {
                if (log.isDebugEnabled()){
                        log.debug("verifySign: <- connectorId="+connectorId+" tryCount="+tryCount+" data="+FmtUtils.toHexString(data)+" signature="+FmtUtils.toHexString(signature)+" keystore="+keyStorage+" aliasbytes="+FmtUtils.toHexString(alias));        
                }            

                synchronized(lock){
                        if (   connectorId==null || connectorId.data.length==0) {                                                
                                log.error("verifySign: Tryout ["+(tryCount+1)+"] failed.");
                                if (tryCount<1){
                                        tryCount++;
                                        reInit();
                                        return verifySign(data,signature,keyStorage,alias);
                                }                                else {
                                        tryCount=0;
                                        throw new GPKClientException("Error while verify data",-1);
                                }        
                        }

                        // Receives the alias of the key the native verification used; 50 is passed
                        // as the holder's max.
                        Data keyalias =new Data(50);

                        int errCode = bcr_verify_data_sign(connectorId.data, keyStorage, data, signature,  keyalias);
                        if( errCode != 0 ) {
                                log.error("verifySign: Tryout ["+(tryCount+1)+"] failed. ErrCode="+errCode);
                                if (tryCount<1){
                                        tryCount++;
                                        reInit();
                                        return verifySign(data,signature,keyStorage,alias);
                                }                                else {
                                        tryCount=0;
                                        throw new GPKClientException("Error while verify data",errCode);
                                }        
                        }
                        tryCount=0;
                        // Arrays.equals compares length and content, so a shorter or longer alias
                        // never matches.
                        boolean result = Arrays.equals(alias,keyalias.data);        
                        if (log.isDebugEnabled()){
                                log.debug("verifySign: -> "+result);        
                        }  
                        return result;
                }
        }

        /**
         * Ends the native connection when the singleton is garbage collected; errors from bcr_end
         * are logged and not rethrown.
         */
        protected void finalize() throws Throwable {
                if (log.isDebugEnabled()){
                        log.debug("finalize: <- ");        
                }                
                super.finalize();
                if (connectorId!=null && connectorId.data!=null) {
                        try{
                                bcr_end(connectorId.data);
                        }catch (Exception e) {
                                log.error("finalize: "+e.getMessage(),e);                        
                        }
                }
                
                if (log.isDebugEnabled()){
                        log.debug("finalize: -> ");        
                }                
        }
        
        @Override
        public String toString()        {
                return "BiCryptEngine [host=" + host + ", port=" + port + ", session=" + connectorId + "]";
        }       

        private native int bcr_begin(Data connector, String logName, int logLevel,
                        String host, String port);

        private native void bcr_end(byte[] connector);
        
        private native int bcr_sign_data(byte[] connector, byte[] alias,
                        byte[] data, Data sign);

        private native int bcr_verify_data_sign(byte[] connector,
                        String keyStorage, byte[] data, byte[] signature, Data keyalias);

        /**
         * Holder the native methods write into: Java creates it with a max value and reads data
         * afterwards, while the array itself is assigned only on the native side. toString prints
         * data as hex, or Data [null] before anything was written.
         */
        private static class Data {
                public Data(int max) {
                        this.max = max;
                }
                @Override
                public String toString(){
                        if(data==null){
                        	return new String( "Data [null]" );
                        }
                        return FmtUtils.toHexString(data);
                }
                
                public byte[] data;
                public int max;
        }
      
        
}
