package cft.isd.ui.view.impl.swing;

import cft.isd.ui.view.skin.SkinResourceBundle;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;

/**
 * Class which represents button on the virtual keyboard.
 *
 */
class KeyButton extends JButton {
    // -------------------- Graphical settings --------------------

    /** Keyboard background image */
    private Image img;

    /** Image height */
    private int imgHeight;
    
    /** Image width */
    private int imgWidth;
    
    // -------------------- Logical settings --------------------

    /** Statement "keyboard language/capslock/shift" to print on the button */
    private String abc;

    /** Image viewport offset parameter */
    private int dy = 0;
    
    /** Pressing button type: 0 - normal, 1 - pressed */
    private int type = 0;

    /**
     * Supplies the LANG_, CAPS_ and SHIFT_ offsets and receives the entered keys.
     */
    private VirtualKeyboardConfig config;

    /** Main character color */
    private Color[] clrs1 = {Color.black, Color.white};

    /** Secondary character color */
    private Color[] clrs2 = {Color.gray, Color.white};
    
    // -------------------- Constructors --------------------

    /**
     * Creates new instance of KeyButton.
     *
     * @param abc statement "keyboard language/capslock/shift" to print on the button
     */
    public KeyButton(String abc, VirtualKeyboardConfig config) {
        this.abc = abc;
        this.config = config;
        
        setFocusable(false);        
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setBorder(BorderFactory.createEmptyBorder());
     
        loadBackgroundImage();
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                // Switches to the lower half of the two-frame image, and type 1 selects the white
                // text colours.
                KeyButton.this.dy = imgHeight;
                KeyButton.this.type = 1;
                // The key is entered on press, using the character for the current modifiers.
                config.enterKey(getKeyValue(1));
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent evt) {
                KeyButton.this.dy = 0;
                KeyButton.this.type = 0;
            }
        });
               
        // The size comes from one image frame; if the image is missing, both sides stay 0.
        Dimension dim = new Dimension(imgWidth, imgHeight);
        setPreferredSize(dim); 
        setMinimumSize(dim);
        setMaximumSize(dim);
        setSize(dim);
       
        setLayout(null);
    }

    // -------------------- Methods --------------------

    public String getKeyValue(int level) { 
        try {

            if (level == 1) {
                // The main character index is the sum of the three config offsets into abc.
                int index = config.LANG_+config.CAPS_+config.SHIFT_;
                return abc.substring(index, index+1);
            } else if (level == 2) {
                // Secondary character: other language with inverted shift and caps
                int index = config.LANG_ == 0 ? 4 : 0;
                // Secondary index: 4 for the other language, plus 1 for inverted shift, plus 2 for
                // inverted caps. With all three at 0 this gives 7, so abc needs eight characters.
                index += config.SHIFT_   == 0 ? 1 : 0;
                index += config.CAPS_    == 0 ? 2 : 0;
                return abc.substring(index, index+1);
            } else {
                return "";
            }   
             
        } catch (Throwable e) { e.printStackTrace(); }
        
        // An index outside abc is caught above, and an empty label is returned.
        return "";
    }
    
    /**
     * Loads image for the keyboard background.
     */
    private void loadBackgroundImage() {
        img = SkinResourceBundle.getImage("vk_key-bundle.png");
        if (img != null) {
            imgWidth = img.getWidth(null);
            // The image holds two frames stacked vertically: normal on top, pressed below.
            imgHeight = img.getHeight(null) / 2;
        }
    }

    @Override
    protected void paintComponent(Graphics g) {    
        super.paintComponent(g);
         
        int w = getWidth();        
        // Source height uses the width w, so the frame is read as a w-by-w square starting at row
        // dy.
        g.drawImage(img, 0, 0, getWidth(), getHeight(), 0, dy, w, dy + w, this);
         
         // main char              
        g.setColor(clrs1[type]); 
        g.setFont(new Font("Tahoma", Font.BOLD, 12));         
        g.drawString(getKeyValue(1), 10, 16);  
        
         // secondary char
        g.setColor(clrs2[type]);
        g.setFont(new Font("Tahoma", Font.PLAIN, 10));
        // The secondary character goes in the lower right; for w = 40 it is drawn at (24, 32).
        g.drawString(getKeyValue(2), w/2 + 4, w - 8);
    }    
}
