/*
 * Maps attachment URIs from a signature to local files, and uploads local files to the file
 * manager. A URI is first rewritten through prefix aliases, then downloaded into a per-day
 * subfolder of the storage folder under a random hex name. The first reference built is cached, so
 * later resolve calls return it for any URI. post and recover go through the same alias rewriting;
 * post converts an alias-based manifest URI back to the configured file manager address.
 */
package cft.isd.sksj.xml.signature.formats.appmod;

import cft.isd.sksj.base.SKSJException;
import cft.isd.sksj.base.SKSJLogger;
import cft.isd.sksj.config.SKSJ_CONFIG;
import cft.isd.sksj.xml.signature.FileManagerClient;
import cft.isd.ui.UIManager;
import cft.isd.ui.view.api.SksView;

import com.taltavia.tools.utils.CopyUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.zip.DeflaterOutputStream;

import ru.cft.web.xmlsig.attach.FileReference;
import ru.cft.web.xmlsig.attach.InputFileResolver;
import ru.cft.web.xmlsig.attach.OutputFileResolver;

/*-------------------------------------------
 *
 * Резолвер вложений. Скачивает файл с файлменеджера в локальное хранилище,
 * при неудаче предлагает пользователю выбрать локальный файл.
 * Также выгружает файлы на файлменеджер.
 *
 */
public class DseFileResolver implements InputFileResolver, OutputFileResolver {

    protected static SKSJLogger logger = new SKSJLogger(DseFileResolver.class);

    FileManagerClient fileManagerClient;

    String fileManagerUrl;

    File dseStorageFolder;

    /**
     * Names the per-day subfolder of the storage folder that getRandomFile creates.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");

    /**
     * Stays null if SHA1PRNG is unavailable; the error is only logged.
     */
    SecureRandom random;

    /**
     * Maps a URI prefix found in signatures to the real server prefix; resolveServerUriAliases
     * matches keys without regard to case.
     */
    HashMap<String, String> fileManagerAliases = new HashMap<>();

    File localFile;

    /**
     * Overwritten on each resolve; if name extraction fails, the previous value, initially "", is
     * kept.
     */
    String originalName = "";

    boolean isLocalReference;

    /**
     * Null until the first successful resolve, which caches its result here.
     */
    FileReference reference;

    public DseFileResolver(FileManagerClient fileManagerClient, String fileManagerUrl, File dseStorageFolder) {
        this.fileManagerClient = fileManagerClient;
        this.dseStorageFolder = dseStorageFolder;
        this.fileManagerUrl = fileManagerUrl;
        try {
            random = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            logger.error("Ошибка создания экземпляра SecureRandom", e);
        }
        reference = null;
    }

    /**
     * Pairs with a null side are ignored; a repeated signatureUri replaces the earlier target.
     */
    public void addFileManagerAlias(String signatureUri, String realUri) {
        if (signatureUri != null && realUri != null)
            fileManagerAliases.put(signatureUri, realUri);
    }

    @Override
    public FileReference resolve(String uri) throws IOException {
        logger.debug("uri for resolve = [%s]", uri);

        // One resolver serves one attachment: once cached, the reference is returned even for a
        // different uri.
        if (reference != null) {
            logger.info("reference already resolved");
            return reference;
        }

        // This is outside the try below, so a malformed URI throws MalformedURLException without
        // offering the file chooser.
        URL url = new URL(resolveServerUriAliases(uri)); // подмена алиаса адреса файлменеджера на реальный
        try {
            originalName = getOriginalName(url);
        } catch (IOException ignored) {
        }

        try {
            // a file elsewhere than on the file manager isn't fetched: the user chooses the local copy
            if (!FileManagerClient.isOnFileManager(url, fileManagerUrl))
                throw new IOException("not on the file manager: " + url);
            URLConnection con = fileManagerClient.openDownloadConnection(url);
            localFile = getRandomFile();
            logger.trace("resolve url [%s] -> [%s]", url, localFile.getAbsolutePath());
            CopyUtils.copy(con.getInputStream(), new FileOutputStream(localFile));
            isLocalReference = false;
        } catch (IOException ex) {
            logger.info("failed to download [%s]", url.toString());
            // не удалось скачать - пользователь выбирает локальный файл
            try {
                SksView view = UIManager.getView();
                localFile = view.showFileChooserDialog(originalName, SKSJ_CONFIG.CURRENT_FOLDER.get());
                if (localFile == null)
                    throw new SKSJException.OperationCancelledException();
                logger.trace("get local file = [%s]", localFile.getAbsolutePath());
                isLocalReference = true;
            } catch (Throwable e) {
                throw new IOException(e.getMessage());
            }
        }

        // This local shadows the field and is stored into it at the end.
        final FileReference reference;
        reference = new FileReference();
        reference.setFileLink("_NULL_");
        logger.trace("file link [%s]", "_NULL_");
        reference.setManifestUri(uri);
        logger.trace("manifest uri [%s]", uri);
        reference.setOriginalName(originalName);
        logger.trace("original name [%s]", originalName);
        reference.setLocalFile(localFile);
        logger.trace("local file [%s]", localFile);
        // Marked untransformed, so post would upload this file without compression.
        reference.setTransformed(false);
        logger.trace("transformed [%s]", false);

        this.reference = reference;

        return reference;
    }

    public String getOriginalName() {
        return originalName;
    }

    public boolean isLocalReference() {
        return isLocalReference;
    }

    private String getOriginalName(URL url) throws IOException {

        String originalName = "";

        final String query = url.getQuery();
        if (query != null) {
            final String queryTrans = query.replace('&', '\n');
            final Properties p = new Properties();
            p.load(new ByteArrayInputStream(queryTrans.getBytes()));
            originalName = URLDecoder.decode(p.getProperty("localURI", ""), "windows-1251");
        }

        if (originalName == null || originalName.length() == 0)
            originalName = url.getFile().substring(url.getFile().lastIndexOf('/') + 1);

        logger.debug("originalName = [%s]", originalName);
        return originalName;
    }

    public FileReference getReference() {
        return reference;
    }

    public String resolveServerUriAliases(String uri) {
        for (String fileManagerAlias : fileManagerAliases.keySet())
            if (uri.toLowerCase().startsWith(fileManagerAlias.toLowerCase())) {
                String manifestUri = uri;
                uri = fileManagerAliases.get(fileManagerAlias) + uri.substring(fileManagerAlias.length());
                logger.trace("resolveServerUriAliases: translate manifestUri " + manifestUri + " to real " + uri);
                break;
            }
        return uri;
    }

    /**
     * Draws names until one does not exist, then creates the parent folders; the file itself is
     * not created.
     */
    public File getRandomFile() {
        File file;
        String subDir = dateFormat.format(new Date()) + File.separator;
        do {
            file = new File(dseStorageFolder, subDir + nextRandomString(16));
        } while (file.exists());
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * Uses len/2 random bytes, each written as hex without zero padding: 0x0a becomes "a" and 0xff
     * becomes "ff". So len 16 gives 8 to 16 characters.
     */
    private String nextRandomString(int len) {
        byte[] bytes = new byte[len / 2];
        random.nextBytes(bytes);
        StringBuilder buff = new StringBuilder();
        for (byte aByte : bytes) {
            buff.append(Integer.toHexString(aByte & 0xff));
        }
        return buff.toString();
    }

    /**
     * The file must lie under the storage folder; for storage /s and file /s/d/f the result is
     * "d/f".
     */
    public String getRelativeName(File file) throws IOException {
        return file.getCanonicalPath().substring(dseStorageFolder.getCanonicalPath().length() + 1);
    }

    @Override
    public String post(FileReference reference) throws IOException {
        File tempFile = null;
        try {
            File fileToPost;
            // A transformed file is uploaded as a Deflater-compressed copy in a temporary file in
            // the storage folder, which the finally block deletes.
            if (reference.isTransformed()) {
                fileToPost = tempFile = File.createTempFile("tmp", ".att", dseStorageFolder);
                try (FileInputStream is = new FileInputStream(reference.getLocalFile());
                     DeflaterOutputStream os = new DeflaterOutputStream(new FileOutputStream(tempFile))) {
                    byte[] buf = new byte[4096];
                    int read;
                    while ((read = is.read(buf)) >= 0)
                        os.write(buf, 0, read);
                }
            } else
                fileToPost = reference.getLocalFile();

            String urlToUpload = resolveServerUriAliases(fileManagerUrl);
            String manifestUri = fileManagerClient.post(fileToPost, urlToUpload, reference.getOriginalName());
            if (!urlToUpload.equals(fileManagerUrl) && manifestUri.startsWith(urlToUpload)) {
                String fmManifestUri = fileManagerUrl + manifestUri.substring(urlToUpload.length());
                logger.trace("TranslateAliases: " + manifestUri + " -> " + fmManifestUri);
                manifestUri = fmManifestUri;
            }
            reference.setManifestUri(manifestUri);

        } finally {
            // A failed delete is only logged, so a compressed copy may remain in the storage
            // folder.
            if (tempFile != null && tempFile.exists()) {
                if (!tempFile.delete())
                    logger.error("Ошибка удаления файла: " + tempFile);
            }
        }

        return reference.getManifestUri();
    }

    @Override
    public void recover(File fileToSend, String uploadToUrl, String originalUri) throws IOException {
        // Only the upload URL is rewritten through the aliases; originalUri is passed on
        // unchanged.
        fileManagerClient.recover(fileToSend, resolveServerUriAliases(uploadToUrl), originalUri);
    }
}
