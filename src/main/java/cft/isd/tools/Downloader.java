/*
 * Brings a list of files into a target directory and checks each against a Base64 digest. download
 * walks the entries in order and keeps any file that already matches. Otherwise it has the
 * subclass's downloadFile write the file and checks it again. Subclasses supply downloadFile and
 * may override complete, called after each verified file, and failed, called just before the call
 * throws on a mismatch. The downloaded and checked counters add up across calls to download and
 * are used only for the closing debug line.
 */
package cft.isd.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Abstract file downloader. It contains all logic of download and check of downloaded files 
 * except the actual downloading process. The last is implemented inside derived subclasses.
 * 
 */
public abstract class Downloader {

	private static final int DEFAULT_BUFFER_SIZE = 4096;

	private Logger log = Logger.getLogger(Downloader.class.getName());

	/**
	 * Stored as passed, not copied, so changes the caller makes to the list are seen by the next
	 * download call.
	 */
	protected final List<URIEntry> files;
	protected final File targetPath;

	private int downloaded;
	private int checked;

	public Downloader(List<URIEntry> files, File targetPath) {
		this.files = files;
		this.targetPath = targetPath;
	}

	public void download() throws IOException, SecurityException {
		if (log.isDebugEnabled()) {
			log.debug(String.format("<- start download to [%s]", targetPath));
		}
		// The view only blocks changes made through it. A mismatch throws out of the loop, so
		// later entries are not processed, while earlier ones stay written and completed.
		for (URIEntry entry : Collections.unmodifiableList(files)) {
			if (log.isInfoEnabled()) {
				log.info(String.format("download: <- '%s'", entry.getName()));
			}
			File file = new File(targetPath, entry.getName());
			// A missing file counts as not up to date, so a file fetched for the first time goes
			// straight to downloadFile.
			boolean isUptodate = checkHash(file, entry.getHash(), entry.getHashAlg());
			if (isUptodate) {
				checked++;
				complete(file);
			} else {
				downloadFile(file, entry);
				// Checked again after writing, so a transfer that produced wrong bytes ends the
				// whole call with SecurityException instead of being counted.
				if (!checkHash(file, entry.getHash(), entry.getHashAlg())) {
					failed(file);
					throw new SecurityException("Hash mismatched for downloaded file " + entry.getName() + ".");
				}
				downloaded++;
				complete(file);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug(String.format("-> download %d file(s), check %d file(s)", downloaded, checked));
		}
	}

	protected boolean checkHash(File file, String hash, String hashAlg) throws IOException, SecurityException {
		if (log.isInfoEnabled()) {
			log.info(String.format("checkHash: Checking file [%s] by %s hash=[%s]", file, hashAlg, hash));
		}
		// The digest is Base64-encoded and compared ignoring case, so the expected hash must be
		// the Base64 of the digest bytes. An unknown algorithm name ends up as SecurityException
		// rather than a false result.
		boolean isUptodate = true;
		if (file.exists()) {
			boolean result;
			try (InputStream is = new FileInputStream(file)) {
				MessageDigest hasher = MessageDigest.getInstance(hashAlg);
				byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
				int read;
				// read returns -1 only at end of stream. A zero-length read adds nothing to the
				// digest and the loop goes on.
				while ((read = is.read(buffer)) >= 0) {
					hasher.update(buffer, 0, read);
				}
				byte[] dig = hasher.digest();
				String _hash = new String(Base64.getEncoder().encode(dig));
				if (log.isDebugEnabled()) {
					log.debug(String.format("checkHash: Calculated hash [%s]", _hash));
				}
				result = (_hash.equalsIgnoreCase(hash));
			} catch (NoSuchAlgorithmException e) {
				log.error("checkHash: " + e.getMessage());
				throw new SecurityException(e);
			}
			if (result) {
				if (log.isInfoEnabled()) {
					log.info(String.format("checkHash: File [%s] is uptodate", file));
				}
			} else {
				log.error(String.format("checkHash: Hash mismatched for file [%s]", file));
				isUptodate = false;
			}
		} else {
			log.error(String.format("checkHash: No [%s] found", file));
			isUptodate = false;
		}
		return isUptodate;
	}

	protected abstract void downloadFile(File file, URIEntry entry) throws IOException;

	protected void complete(File file) {}

	protected void failed(File file) {}
}
