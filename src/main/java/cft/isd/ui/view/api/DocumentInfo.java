package cft.isd.ui.view.api;

/**
 * Document shown to the user: its HTML and its attachments.
 */
public interface DocumentInfo {

    String getTransformedDocument();

    AttachmentInfo[] getAttachmentInfos();
}
