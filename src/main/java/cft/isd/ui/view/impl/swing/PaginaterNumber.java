/*
 * One clickable page cell for the paginator: it holds a zero-based page number, shows it one-based
 * in a label, and switches between normal, hover and selected styling. The isSelect flag lets the
 * mouse listener skip hover changes on the selected cell, so entering or leaving it keeps the
 * selected look.
 */
package cft.isd.ui.view.impl.swing;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

class PaginaterNumber extends JPanel {

	private int number;
	private boolean isSelect;

	JLabel labelSt;

	public PaginaterNumber(final int number) {
		this.number = number;
		this.isSelect = false;
		initComponent();
		initEvents();

		setNumber(number);
	}

	/**
	 * Page 0 is shown as "1", page 4 as "5".
	 */
	public void setNumber(final int number) {
		this.number = number;
		labelSt.setText("" + (number + 1));
		updateUI();
	}

	public int getNumber() {
		return number;
	}

	public boolean isSelect() {
		return isSelect;
	}

	/**
	 * Changes only the look; isSelect stays as it was and the cursor keeps whatever setNormal set.
	 */
	public void setHover() {
		labelSt.setFont(new Font("Arial", Font.PLAIN, 12));
		labelSt.setForeground(Color.WHITE);
		setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Color.decode("#029dd8")));
		setBackground(Color.decode("#029dd8"));
		updateUI();
	}

	/**
	 * The selected cell gets the default cursor and normal cells the hand cursor, hinting which
	 * cells change the page.
	 */
	public void setSelect() {
		isSelect = true;
		labelSt.setFont(new Font("Arial", Font.BOLD, 12));
		labelSt.setForeground(Color.decode("#808080"));
		setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Color.decode("#CECECE")));
		setBackground(Color.decode("#CECECE"));
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		updateUI();
	}

	public void setNormal() {
		isSelect = false;
		labelSt.setFont(new Font("Arial", Font.PLAIN, 12));
		labelSt.setForeground(Color.decode("#808080"));
		setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Color.decode("#CECECE")));
		setBackground(Color.decode("#EFEFEF"));
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		updateUI();
	}

	private void initEvents() {
		addMouseListener(new MouseAdapter() {
			@Override public void mouseEntered(MouseEvent evt) {
				if (isSelect) return;

				setHover();
			}

			@Override public void mouseExited(MouseEvent evt) {
				if (isSelect) return;

				setNormal();
			}
		});
	}

	private void initComponent() {
		// The label must exist before setNormal, which styles it; for the same reason the
		// constructor sets the text only after this method.
		labelSt = new JLabel();

		setNormal();

		final int gap = 6;

		GroupLayout groupLayout = new javax.swing.GroupLayout(this);
		setLayout(groupLayout);
		// The label sits between 6-pixel gaps, and the gap that may grow to Short.MAX_VALUE lets
		// the cell widen while CENTER alignment keeps the label centred.
		groupLayout.setHorizontalGroup(
				groupLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
						.addGroup(
								groupLayout.createSequentialGroup()
										.addGap(gap)
										.addComponent(labelSt)
										.addGap(gap)
						)
						.addGap(0, 0, Short.MAX_VALUE)
		);
		groupLayout.setVerticalGroup(
				groupLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
						.addGroup(
								groupLayout.createSequentialGroup()
										.addComponent(labelSt)
						)
						.addGap(0, 0, Short.MAX_VALUE)
		);
	}

}
