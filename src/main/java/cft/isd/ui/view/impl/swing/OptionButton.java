package cft.isd.ui.view.impl.swing;

import cft.isd.ui.view.skin.SkinResourceBundle;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Class which contains all required options for buttons in footer/titlebar panel.
 *
 */
public class OptionButton extends ImagedButton {
    public static final int ACTIVE = 0;
    public static final int PASSIVE = 1;

    String label;

    /**
     * Creates new instance of OptionButton.
     *
     * @param type type
     * @param text button name
     */
    public OptionButton(int type, String text) {
        // Button images hold four state frames stacked vertically.
        super(getImage(type), 4);

        setText(text);
        
        Color clr;
        switch (type) {
            case ACTIVE:
                clr = Color.WHITE;
                break;
            case PASSIVE:
                clr = new Color(0x029dd8);
                break;
            // An unknown type gets no image and black text.
            default:
                clr = Color.BLACK;
        }
        bundle.setColors(new Color[]{clr, Color.WHITE, Color.WHITE, Color.WHITE});
        // The ImagedButton constructor set the foreground from the bundle before these colours
        // were assigned, so it is set again here.
        setForeground(bundle.getNormalColor());
    }

    // -------------------- Methods --------------------

    /**
     * Method sets button name. Can be invoked separately.
     *
     * @param text button name
     */
    public void setText(String text) {
        // Null is stored as "" so paintComponent never passes null to drawString.
        label = (text != null) ? text : "";
    }

    /**
     * Method loads and assigns images on a button.
     *
     * @param type button type
     * @return assigned image
     */
    private static Image getImage(int type) {
        Image img;
        switch (type) {
            case ACTIVE:
                img = SkinResourceBundle.getImage("button_active-bundle.png");
                break;
            case PASSIVE:
                img = SkinResourceBundle.getImage("button_passive-bundle.png");
                break;
            default:
                img = null;
        }

        return img;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.setFont(new Font("Arial", Font.BOLD, 12));
        FontMetrics fm = g.getFontMetrics();
        // Centred baseline: height 30, ascent 12 and descent 3 put the baseline at (30 + 12 - 3) /
        // 2 = 19.
        g.drawString(label,
                (this.getWidth() - fm.stringWidth(label)) / 2,
                (this.getHeight() + fm.getAscent() - fm.getDescent()) / 2);
    }
}
