/*
 * Lets a dialog be moved by dragging one of its components with the left mouse button. Each call
 * creates one Decorator holding the drag state that the press/release listener and the motion
 * listener share.
 */
package cft.isd.ui.view.impl.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;

public class DialogDraggingListener {
    public static void setDraggable(JDialog dialog, JComponent element) {
        final Decorator draggable = new Decorator();

        element.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                // Only the left button starts a drag, and its press point is remembered in the
                // element's own coordinates.
                if (evt.getButton() == MouseEvent.BUTTON1) {
                    draggable.isDragging = true;
                    draggable.x1 = evt.getX();
                    draggable.y1 = evt.getY();
                }
            }

            @Override
            public void mouseReleased(final MouseEvent evt) {
                if (evt.getButton() == MouseEvent.BUTTON1) {
                    draggable.isDragging = false;
                }
            }
        });

        element.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseDragged(final MouseEvent evt) {
                if (draggable.isDragging) {
                    draggable.x2 = evt.getX();
                    draggable.y2 = evt.getY();
                    // The cursor's offset from the press point is added to the dialog location.
                    // Because the element moves with the dialog, the press point ends up back
                    // under the cursor, so x1/y1 never need updating: pressing at (10,5) and
                    // dragging to (15,5) moves the dialog 5 pixels right.
                    dialog.setLocation(dialog.getX() + draggable.x2 - draggable.x1, dialog.getY() + draggable.y2 - draggable.y1);
                }
            }
        });
    }

    /**
     * Mutable per-element drag state: whether the left button is held, the press point (x1, y1)
     * and the latest drag point (x2, y2).
     */
    private static class Decorator {
        boolean isDragging = false;

        int x1;

        int y1;

        int x2;

        int y2;

        @Override
        public String toString() {
            return String.format("Decorator {%b, (%d, %d), (%d, %d)}", isDragging, x1, y1, x2, y2);
        }
    }
}
