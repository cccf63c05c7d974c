package cft.isd.ui.view.api;

/**
 * File attached to a document; the view lists it and lets the user open or save it.
 */
public interface AttachmentInfo {

    String getName();

    String getLocation();

    void open() throws Exception;

    void save() throws Exception;
}
