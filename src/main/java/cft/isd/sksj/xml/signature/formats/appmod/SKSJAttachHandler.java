/*
 * Keeps one current attachment in a static list and offers several ways to set it. It can pair a
 * local path with a remote URI, let the user pick a file and post it through a DseFileResolver, or
 * download a remote URI into a temp file. Callers then read the attachment's URIs by index, ask
 * the user to confirm signing it, and save or open attachment files under folder-checked names.
 * TRNMOD is shared static state handed to every resolver, and CURRENT_FOLDER in the config
 * remembers the folder last used by the dialogs. All state is static, so every caller sees the
 * same attachment.
 */
package cft.isd.sksj.xml.signature.formats.appmod;

import cft.isd.sksj.base.SKSJException;
import cft.isd.sksj.base.SKSJLogger;
import cft.isd.sksj.base.SKSJMount;
import cft.isd.sksj.config.SKSJ_CONFIG;
import cft.isd.sksj.signature.AttachmentToken;
import cft.isd.sksj.xml.signature.FileManagerClient;
import cft.isd.tools.utils.StringUtils;
import cft.isd.ui.SksjView;
import cft.isd.ui.UIManager;
import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.api.SksView;

import com.taltavia.tools.utils.CopyUtils;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class SKSJAttachHandler {
    protected static SKSJLogger logger = new SKSJLogger(SKSJAttachHandler.class);

    /**
     * Holds at most one token: addAttach clears the list before adding, so each successful add
     * replaces the previous attachment.
     */
    private static List<AttachmentToken> attaches = new ArrayList<AttachmentToken>();

    /**
     * Passed as the destination to each DseFileResolver and written into addFile's log lines; it
     * stays empty until setTRNMOD is called.
     */
    private static String TRNMOD = "";
    public static boolean DISABLE_STRONG_MODE = false;

    public static String getTRNMOD() {
        return TRNMOD;
    }

    public static void setTRNMOD(String trnmod) {
        TRNMOD = trnmod;
    }

    /**
     * Stores the chosen file's parent folder, normalized through StringUtils, in CURRENT_FOLDER so
     * the next chooser or saver dialog opens there; the config is written only when the folder
     * differs from the stored one.
     */
    private static void setFolder4Attachments(File path) {
        if (path == null) {
            return;
        }
        String path4attach = path.getParent();
        String curPath = SKSJ_CONFIG.CURRENT_FOLDER.get();
        String dir = StringUtils.sureFinSlashPresent(StringUtils.fillBackSlash(path4attach));
        if (!curPath.equals(dir)) {
            SKSJ_CONFIG.CURRENT_FOLDER.set(dir);
            logger.trace("save folder for attachments: [%s]", dir);
        }
    }

    public static void removeAttaches() {
        attaches.clear();
    }

    public static int getNumberOfAttaches() {
        return attaches.size();
    }

    /**
     * Copies the list into a new array, but returns null rather than an empty array when nothing
     * is attached, so callers must check for null.
     */
    public static AttachmentToken[] getAttaches() {
        if (0 < attaches.size()) {
            AttachmentToken att[] = new AttachmentToken[attaches.size()];
            int i = 0;
            for (AttachmentToken attach : attaches) {
                att[i] = attach;
                i++;
            }
            return att;
        }

        return null;
    }

    /**
     * The index must lie in 0..size-1, and because the list holds at most one token only 0 can
     * succeed; an empty list or a bad index logs an error and gives null.
     */
    public static String getAttachURI(int i) {
        if (0 == attaches.size()) {
            logger.error("attaches list is empty");
            return null;
        }

        if (0 <= i && i < attaches.size()) {
            return getAttaches()[i].getRemoteUri();
        }

        logger.error("wrong attach index [%d]", i);
        return null;
    }

    /**
     * Same bounds as getAttachURI; the result is null for an attachment added by addFile(String),
     * because createAttach receives null as the manifest URI there.
     */
    public static String getManifestURI(int i) {
        if (0 == attaches.size()) {
            logger.error("attaches list is empty");
            return null;
        }

        if (0 <= i && i < attaches.size()) {
            return getAttaches()[i].getManifestUri();
        }

        logger.error("wrong attach index [%d]", i);
        return null;
    }

    /**
     * Appends a newline after every remote URI, so one attachment "a" gives "a\n" and an empty
     * list gives an empty string; the result fills the confirm dialog text.
     */
    public static String getAttachesURI() {
        String res = "";
        for (AttachmentToken attach : attaches) {
            res += (attach.getRemoteUri() + "\n");
        }
        return res;
    }

    /**
     * The original name is taken from the file itself, not from the URI; the trace guard keeps the
     * getter calls from running when tracing is off.
     */
    private static AttachmentToken createAttach(String remoteURI, File file, boolean transformed, String manifestUri) {
        AttachmentToken attach = new AttachmentToken();
        attach.setRemoteUri(remoteURI);
        attach.setOriginalName(file.getName());
        attach.setLocalFile(file);
        attach.setTransformed(transformed);
        attach.setManifestUri(manifestUri);
        if (logger.isTraceEnabled()) {
            logger.trace("attach = [\n" +
                    "    remoteURI: %s,\n" +
                    "    originalName: %s,\n" +
                    "    localFile: %s,\n" +
                    "    transformed: %s,\n" +
                    "    manifestUri: %s,\n" +
                    "]",
                    attach.getRemoteUri(),
                    attach.getOriginalName(),
                    attach.getLocalFile(),
                    attach.isTransformed(),
                    attach.getManifestUri()
            );
        }

        return attach;
    }

    private static void addAttach(AttachmentToken attach) {
        attaches.clear(); // clear attaches
        attaches.add(attach);
    }

    /**
     * A null or empty argument returns false and leaves the list alone, while a missing local file
     * throws. Nothing is uploaded here, and the remote URI also serves as the manifest URI.
     */
    public static boolean addLocalAndRemoteURI(String localURI, String remoteURI) throws SKSJException {
        logger.info("Attach local file = [%s], remote URI = [%s]", localURI, remoteURI);
        if (null == localURI || 0 == localURI.length()) {
            return false;
        }

        if (null == remoteURI || 0 == remoteURI.length()) {
            return false;
        }

        File file = new File(localURI);
        if (!file.exists()) {
            throw new SKSJException.UnexpectedErrorException("File not found");
        }

        addAttach(createAttach(remoteURI, file, false, remoteURI));
        return true;
    }

    /**
     * Cancelling the chooser throws OperationCancelledException instead of returning false. The
     * folder is remembered before the upload starts, so it is kept even if posting fails.
     */
    public static boolean addFile() throws SKSJException {
        SksView view = UIManager.getView();
        File file = view.showFileChooserDialog("", SKSJ_CONFIG.CURRENT_FOLDER.get());
        if (null == file) {
            throw new SKSJException.OperationCancelledException();
        }
        setFolder4Attachments(file);
        return addFile(file.getAbsolutePath());
    }

    public static boolean addFile(String localURI) throws SKSJException {
        logger.info("Attach local file = [%s]", localURI);
        if (null == localURI || 0 == localURI.length()) {
            return false;
        }

        File file = new File(localURI);
        // Until post runs, the local path doubles as the remote URI. The token is posted before it
        // is stored, so a failed upload leaves the previous attachment in place.
        AttachmentToken attach = createAttach(localURI, file, false, null);

        try {
            logger.debug("trying to send file [%s] to [%s]", localURI, TRNMOD);
            getDseFileResolver().post(attach);
        } catch (Throwable ex) {
            logger.error("Failed to send file [%s] to [%s]: %s", localURI, TRNMOD, ex.getMessage());
            // An SKSJException carried as the cause is rethrown unchanged, so a cancellation
            // reaches the caller as such; anything else is wrapped in UnexpectedErrorException.
            if (ex.getCause() instanceof SKSJException) {
                throw (SKSJException) ex.getCause();
            }
            ex.printStackTrace();
            throw new SKSJException.UnexpectedErrorException(ex);
        }

        addAttach(attach);
        return true;
    }

    /**
     * Downloads first, and only a successful download replaces the attachment; a null or empty URI
     * makes resolveURI return null, so this returns false.
     */
    public static boolean addURI(String remoteURI) throws SKSJException {
        logger.info("Attach remote URI = [%s]", remoteURI);
        File localFile = resolveURI(remoteURI);
        if (localFile == null) {
            return false;
        }
        addAttach(createAttach(remoteURI, localFile, false, remoteURI));
        return true;
    }

    /**
     * Each call creates a new temp file with prefix "dse" and suffix ".att" in the mount's temp
     * dir, and the caller owns it. Any failure, including a malformed URL, becomes
     * UnexpectedErrorException.
     */
    public static File resolveURI(String remoteURI) throws SKSJException {
        logger.debug("resolve URI = [%s]", remoteURI);
        if (null == remoteURI || 0 == remoteURI.length()) {
            return null;
        }

        try {
            URL url = new URL(remoteURI);
            URLConnection con = new FileManagerClient().openDownloadConnection(url);
            File localFile = File.createTempFile("dse", ".att", new File(SKSJMount.getTmpDir()));
            logger.trace("create temp file=[%s]", localFile.getName());
            logger.debug("download file from url [%s] -> [%s]", url, localFile.getAbsolutePath());
            CopyUtils.copy(con.getInputStream(), new FileOutputStream(localFile));
            return localFile;
        } catch (Throwable ex) {
            logger.error("Failed to download [%s]: %s", remoteURI, ex.getMessage());
            throw new SKSJException.UnexpectedErrorException(ex);
        }
    }

    /**
     * A fresh resolver is built on every call, so a later setTRNMOD applies to the next upload.
     */
    public static DseFileResolver getDseFileResolver() {
        FileManagerClient fileManagerClient = new FileManagerClient();
        return new DseFileResolver(fileManagerClient, TRNMOD, new File(SKSJMount.getTmpDir()));
    }

    /**
     * Asks only when an attachment exists. If confirmWarning returns false, the list is cleared
     * before throwing, so a cancelled signing does not leave the file attached.
     */
    public static void showConfirmDialog() throws SKSJException {
        if (0 < SKSJAttachHandler.attaches.size()) {
            String msg = String.format(SksLanguage.getBundle().getString("SIGN_FILE"), getAttachesURI());

            Object options[] = new String[]{
                    SksLanguage.getBundle().getString("SIGN"),
            };
            if (!SksjView.confirmWarning(
                    msg,
                    options))
            {
                removeAttaches();
                throw new SKSJException.OperationCancelledException();
            }
        }
    }

    /**
     * Both paths are normalized before startsWith, so a name such as "../x" resolves above base
     * and is rejected. A name resolving to the folder itself, such as ".", is rejected too.
     */
    private static Path resolveInFolder(String folder, String fileName) throws IOException {
        Path base = Paths.get(folder).toAbsolutePath().normalize();
        Path target = base.resolve(fileName).normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return target;
    }

    /**
     * Failure to delete is only logged, so callers continue either way.
     */
    private static void hardDelete(Path file) {
        try {
            Files.delete(file);
        } catch (IOException e) {
            logger.error("Can't delete temporary file [%s]: %s", file, e.getMessage());
        }
    }

    /**
     * Writes under the token's original name inside destinationPath, replacing any existing file,
     * and shows no dialog.
     */
    public static void saveAttachment_XSL(AttachmentToken reference, String destinationPath) throws SKSJException, IOException {
        File file = reference.getLocalFile();
        String originalFileName = reference.getOriginalName();
        if (logger.isDebugEnabled()) {
            logger.debug(">>>> save [%s (%s)] to [%s]", file, originalFileName, destinationPath);
        }

        Path srcFile = file.toPath();
        Path destFile = resolveInFolder(destinationPath, originalFileName);
        Files.copy(srcFile, destFile, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The copy lands at the folder-checked path, overwriting an earlier copy, and is then handed
     * to the desktop's default application for its type.
     */
    public static void openAttachment(Path srcFile, String originalFileName, String destinationPath) throws SKSJException, IOException {
        if (logger.isDebugEnabled()) {
            logger.debug(">>>> open [%s] from [%s]", originalFileName, destinationPath);
        }
        Path destFile = resolveInFolder(destinationPath, originalFileName);

        Files.copy(srcFile, destFile, StandardCopyOption.REPLACE_EXISTING);

        Desktop.getDesktop().open(destFile.toFile());
    }

    /**
     * Cancelling the dialog and declining the overwrite prompt both throw
     * OperationCancelledException. The folder is remembered before that prompt, so it is kept even
     * when the user declines.
     */
    public static void saveAttachment(Path srcFile, String originalFileName) throws SKSJException, IOException {
        SksView view = UIManager.getView();
        File destinationPath = view.showFileSaverDialog(originalFileName, SKSJ_CONFIG.CURRENT_FOLDER.get());
        if (null == destinationPath) {
            throw new SKSJException.OperationCancelledException();
        }
        setFolder4Attachments(destinationPath);

        if (logger.isDebugEnabled()) {
            logger.debug(">>>> save [%s] to [%s]", originalFileName, destinationPath);
        }

        Path destFile = destinationPath.toPath();
        if (Files.exists(destFile)) {
            String msg = String.format(SksLanguage.getBundle().getString("REWRITE_FILE"), destinationPath);

            Object options[] = new String[]{
                    SksLanguage.getBundle().getString("YES"),
                    SksLanguage.getBundle().getString("NO"),
            };
            if (!SksjView.confirmWarning(
                    msg,
                    options))
            {
                throw new SKSJException.OperationCancelledException();
            }
        }

        Files.copy(srcFile, destFile, StandardCopyOption.REPLACE_EXISTING);

        // Reached only after the copy succeeded, to point the user at the saved file.
        String msg = String.format(SksLanguage.getBundle().getString("CHECK_SAVED_ATTACHED_FILE"), destinationPath);
        SksjView.showWarning(msg);
    }

    /**
     * Any retVal other than the two handled codes leaves every token untouched. Tokens are
     * processed in array order, and an exception from saveAttachment stops the remaining ones.
     */
    public static void saveAttachments(AttachmentToken[] references, int retVal) throws SKSJException, IOException {
        for (AttachmentToken reference : references) {
            File file = reference.getLocalFile();
            String originalFileName = reference.getOriginalName();

            Path fPath = file.toPath();
            logger.debug("saveAttachments references = %s", fPath);
            // 2 opens the attachment, 4 saves it
            if (2 == retVal) {
                try {
                    openAttachment(
                            fPath,
                            originalFileName,
                            SKSJMount.getTmpDir()
                    );
                } catch (Throwable ex) {
                    // Catching Throwable also covers Desktop failures, such as a platform without
                    // desktop support, so the user is warned and offered the save dialog instead.
                    String msg = SksLanguage.getBundle().getString("OPEN_FILE_WRN") + ": " + ex.getMessage();
                    SksjView.showWarning(msg);
                    saveAttachment(fPath, originalFileName);
                }
            } else if (4 == retVal) {
                saveAttachment(fPath, originalFileName);
            }
        }
    }
}
