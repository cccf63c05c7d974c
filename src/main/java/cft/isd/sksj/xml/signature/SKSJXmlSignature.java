/*
 * Keeps, per instance, a queue of DataToken documents and a started flag. Documents go to
 * XmlSignatureWorker only after confirm has shown the displayable ones to the user. signSingle
 * signs one document with the attachments SKSJAttachHandler holds at that moment. For the queue,
 * documents are added first. Then either signAll signs them together and empties the queue, or
 * start confirms them once and signByOne signs one position per call until stop or clear empties
 * the queue and resets the flag.
 */
package cft.isd.sksj.xml.signature;

import cft.isd.sksj.api.ISignedDataList;
import cft.isd.sksj.api.ISignedDataToken;
import cft.isd.sksj.base.SKSJException;
import cft.isd.sksj.base.SKSJLogger;
import cft.isd.sksj.signature.AttachmentToken;
import cft.isd.sksj.signature.DataToken;
import cft.isd.sksj.signature.SignedDataToken;
import cft.isd.sksj.xml.signature.formats.appmod.SKSJAttachHandler;
import cft.isd.ui.UIManager;
import cft.isd.ui.view.api.DocumentInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * XML signatures of the SKSJ API: one document at once, or a queue of documents signed together or
 * one by one. Documents that need it are shown to the user before signing.
 */
public class SKSJXmlSignature {

    protected static SKSJLogger logger = new SKSJLogger(SKSJXmlSignature.class);

    /**
     * Documents in insertion order; positions given to signByOne index into this list.
     */
    private final List<DataToken> queue = new ArrayList<>();

    /**
     * Set only by start and reset by clear; signByOne refuses every position while it is false.
     */
    private boolean started = false;

    public String signSingle(String doc, PrivateKey key, X509Certificate cert, boolean isSafeTouchPresent,
                             String version, int meaning, String digestMethodUri) throws SKSJException {
        if (!SKSJAttachHandler.DISABLE_STRONG_MODE) {
            SKSJAttachHandler.showConfirmDialog();
        }
        // Binds the document to the attachments SKSJAttachHandler holds now; documents queued by
        // addDocument get none.
        DataToken data = DataToken.create(doc, SKSJAttachHandler.getAttaches());
        confirm(new DataToken[]{data});
        SignedDataToken token = XmlSignatureWorker.createSignature(data, key, cert, isSafeTouchPresent, version, meaning, digestMethodUri);
        // A result fails on a nonzero error or missing data. Error 0 with null data throws code
        // 1001, while error 7 throws code 7.
        if (token.getError() != 0 || token.getSignedData() == null) {
            throw new SKSJException(token.getError() != 0 ? token.getError() : 1001, "Signature error", null) {
            };
        }
        return token.getSignedData();
    }

    public void addDocument(String doc) throws SKSJException {
        queue.add(DataToken.create(doc, null));
    }

    /**
     * The document lies at the URI: it is downloaded and queued.
     */
    public void addURI(String uri, int dataLength) throws SKSJException {
        logger.debug("add document from [%s], length %d", uri, dataLength);
        // A null file means nothing was resolved at the URI. dataLength is only logged, and the
        // whole file is read and decoded as UTF-8.
        File file = SKSJAttachHandler.resolveURI(uri);
        if (file == null) {
            throw new SKSJException.NoDocumentException();
        }
        try {
            addDocument(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException ex) {
            throw new SKSJException.UnexpectedErrorException(ex);
        }
    }

    /**
     * The document is queued with the binary data at the URI as its attachment.
     */
    public void addDocumentWithURI(String doc, String uriDataName) throws SKSJException {
        // Both URIs are set to the given name, so AttachmentToken.resolve can later download the
        // data from remoteUri when there is no local copy.
        AttachmentToken attach = new AttachmentToken();
        attach.setRemoteUri(uriDataName);
        attach.setManifestUri(uriDataName);
        queue.add(DataToken.create(doc, new AttachmentToken[]{attach}));
    }

    public void clear() {
        queue.clear();
        // Resetting started means a refilled queue must pass through start again before signByOne.
        started = false;
    }

    public ISignedDataList signAll(PrivateKey key, X509Certificate cert, boolean isSafeTouchPresent,
                                   String version, int meaning, String digestMethodUri) throws SKSJException {
        // The queue is cleared only after the worker returns, so a cancelled confirm or a thrown
        // error leaves the documents queued for another try.
        DataToken[] docs = queue.toArray(new DataToken[0]);
        confirm(docs);
        ISignedDataList list = XmlSignatureWorker.createSignature(docs, key, cert, isSafeTouchPresent, version, meaning, digestMethodUri);
        clear();
        return list;
    }

    /**
     * Shows the queue to the user once; the documents are then signed one by one.
     */
    public boolean start() throws SKSJException {
        // An empty queue throws rather than starting a session with nothing to sign.
        if (queue.isEmpty()) {
            throw new SKSJException.NoDocumentException();
        }
        confirm(queue.toArray(new DataToken[0]));
        started = true;
        return true;
    }

    public ISignedDataToken signByOne(int pos, PrivateKey key, X509Certificate cert, boolean isSafeTouchPresent,
                                      String version, int meaning, String digestMethodUri) throws SKSJException {
        // Valid positions run from 0 to size-1: with three documents, pos 3 or -1 throws, as does
        // any call before start.
        if (!started || pos < 0 || pos >= queue.size()) {
            throw new SKSJException.IllegalArgumentException("No document at position [%d]", pos);
        }
        // No dialog here, because start already showed the queue; each call signs just one queued
        // document.
        return XmlSignatureWorker.createSignature(queue.get(pos), key, cert, isSafeTouchPresent, version, meaning, digestMethodUri);
    }

    public void stop() {
        clear();
    }

    /**
     * The documents that must be shown go to the confirm dialog; anything but OK cancels.
     */
    private static void confirm(DataToken[] docs) throws SKSJException {
        List<DocumentInfo> shown = new ArrayList<>();
        for (DataToken doc : docs) {
            // Only displayable documents are shown; the others are signed without being seen.
            if (doc.isDisplayable()) {
                shown.add(doc);
            }
        }
        // With no displayable document the dialog is skipped entirely; a dialog result of 1 is the
        // only one taken as OK.
        if (!shown.isEmpty() && UIManager.getView().showSignatureConfirmDialog(shown.toArray(new DocumentInfo[0])) != 1) {
            throw new SKSJException.OperationCancelledException();
        }
    }
}
