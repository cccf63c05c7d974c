package cft.isd.ui.view.impl.swing;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

/**
 * Customized button with control over backgrounds images from the bundle.
 *
 */
public class ImagedButton extends JPanel {
    /** Image bundle */
    protected ButtonImgBundle bundle;

    /** Flag: lock/unlock */
    protected boolean isLocked = false;

    /** Button padding */
    protected int padding = 0;

    /** Current state */
    private int state;

    /** Hover mode */
    private boolean isHover;

    /** Pressed mode */
    private boolean isPressed;

    /**
     * Creates new instance of ImagedButton.
     *
     * @param img button image
     * @param count iamges amount in the bundle
     */
    public ImagedButton(@Nullable Image img, int count) {
        // count is the number of state frames stacked vertically in the image.
        this(new ButtonImgBundle(img, count));
    }

    /**
     * Creates new instance ImagedButton.
     *
     * @param imgBundle images bundle
     */
    public ImagedButton(@Nullable ButtonImgBundle imgBundle) {
        setFocusable(false);
        setOpaque(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setBorder(BorderFactory.createEmptyBorder());
        // No child components; the size comes only from setPadding.
        setLayout(null);

        // Runs after the field initialisers, so the first sizing uses padding 0.
        setImage(imgBundle);
        initEvents();
    }

    /**
     * Method sets class parameters.
     *
     * @param imgBundle button component image
     */
    public void setImage(ButtonImgBundle imgBundle) {
        // Null falls back to a default bundle, so bundle is never null after this point.
        bundle = (imgBundle != null) ? imgBundle : new ButtonImgBundle();
        // state is the pixel row in the bundle image where the current frame starts.
        state = bundle.getNormalShift();
        setForeground(bundle.getNormalColor());
        // Re-applies the current padding so the size follows the new image.
        setPadding(padding);
    }

    /**
     * Locks/unlocks the button:
     * - changes its appearance to the corresponding, disable action for user,
     * 
     * @param isLocked the boolean value of the button state (locked/unlocked).
     */
    public void lock(boolean isLocked) {
        this.isLocked = isLocked;
        // Locking and unlocking always reset to the locked or normal frame, whether the pointer is
        // over the button or pressed.
        if (this.isLocked) {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            state = bundle.getLockedShift();
            setForeground(bundle.getLockedColor());
        } else {
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            state = bundle.getNormalShift();
            setForeground(bundle.getNormalColor());
        }
        updateUI();
    }
    
    /**
     * Returns true if button is locked.
     * 
     * @return true if button is locked, false in another case.
     */
    public boolean isLocked() {
        return isLocked;
    }
    
    /**
     * Sets padding using displacement along the value into dimension class.
     * 
     * @param padding padding value
     */
    public void setPadding(int padding) {
        this.padding = padding;
        Dimension dim = bundle.getSize();
        // Padding is added on both sides: an 80x30 bundle with padding 4 gives 88x38. Preferred,
        // minimum and maximum are all set to this value, so the size is fixed.
        dim.setSize(dim.getWidth() + 2*padding, dim.getHeight() + 2*padding);
        setPreferredSize(dim);
        setMinimumSize(dim);
        setMaximumSize(dim);
        setSize(dim);
    }

    /**
     * Assigns mouse events that switch the button state.
     */
    private void initEvents() {
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                // The flags are updated even while the button is locked, so later events after
                // unlocking choose the right frame.
                isPressed = true;
                if (isLocked) {
                    return;
                }
                state = bundle.getPressedShift();
                setForeground(bundle.getPressedColor());
                updateUI();
            }
            
            @Override
            public void mouseReleased(MouseEvent evt) {
                isPressed = false;
                if (isLocked) {
                    return;
                }
                state = isHover ? bundle.getHoverShift() : bundle.getNormalShift();
                setForeground(isHover ? bundle.getHoverColor() : bundle.getNormalColor());
                updateUI();
            }
        });
        
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent evt) {
                isHover = true;
                if (isLocked) {
                    return;
                }
                // Re-entering while the mouse button is still held shows the pressed frame again.
                state = isPressed ? bundle.getPressedShift() : bundle.getHoverShift();
                setForeground(isPressed ? bundle.getPressedColor() : bundle.getHoverColor());
                updateUI();
            }
            
            @Override
            public void mouseExited(MouseEvent evt) {
                isHover = false;
                if (isLocked) {
                    return;
                }
                state = bundle.getNormalShift();
                setForeground(bundle.getNormalColor());
                updateUI();
            }
        });
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Copies one frame 1:1 into the area inside the padding. With 88x38 and padding 4, source
        // rows state..state+30 are drawn at (4,4)-(84,34).
        g.drawImage(bundle.getImage(), padding, padding, getWidth() - padding, getHeight() - padding,
                0, state, getWidth() - 2*padding, state + getHeight() - 2*padding, this);
    }
}
