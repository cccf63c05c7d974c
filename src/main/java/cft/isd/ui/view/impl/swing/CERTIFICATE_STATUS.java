/*
 * Maps a numeric certificate status id to an icon and a localized text, both loaded once when the
 * enum is initialized. getStatus returns the constant with a matching id and falls back to INVALID
 * for any id it does not know.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.skin.SkinResourceBundle;

import java.awt.Image;

import javax.swing.ImageIcon;

/**
 * Пиктограмма и текст статуса сертификата
 */
enum CERTIFICATE_STATUS {
    VALID        ( 0,SkinResourceBundle.getImage("cert_valid.png"),   SksLanguage.getBundle().getString("STATUS_CERT_VALID") ),
    EXPIRED      ( 1,SkinResourceBundle.getImage("cert_expired.png"), SksLanguage.getBundle().getString("STATUS_CERT_EXPIRED") ),
    INVALID      (-1,SkinResourceBundle.getImage("cert_invalid.png"), SksLanguage.getBundle().getString("STATUS_CERT_INVALID") );

    private final int id;
    private final ImageIcon img;
    private final String text;

    CERTIFICATE_STATUS(int id, Image img, String text) {
        this.id = id;
        // A missing image gives an empty ImageIcon instead of null, so getImg never returns null.
        this.img = (img != null)? new ImageIcon(img): new ImageIcon();
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public ImageIcon getImg() {
        return img;
    }

    public String getText() {
        return text;
    }

    /**
     * Example: getStatus(1) returns EXPIRED, while getStatus(7) matches nothing and returns
     * INVALID.
     */
    public static CERTIFICATE_STATUS getStatus(int id) {
        try {
            for (CERTIFICATE_STATUS status : values()) {
                if (status.getId() == id) {
                    return status;
                }
            }
        } catch (Throwable e) {
        }

        return INVALID;
    }
}
