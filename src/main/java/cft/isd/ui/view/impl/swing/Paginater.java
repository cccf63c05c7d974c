/*
 * Page selector with first, previous, next and last arrow buttons around a window of at most five
 * number slots. Pages are zero-based. count holds how many pages exist, and seletedNumber is the
 * index of the highlighted slot, not the page, so getCurrentNumber reads the page from that slot.
 * Every move goes through setNumber, which rejects out-of-range or unchanged pages, relabels the
 * slots, moves the highlight, locks the arrows at either end and then runs the Action.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.view.api.Action;
import cft.isd.ui.view.skin.SkinResourceBundle;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.GroupLayout;
import javax.swing.JPanel;

public class Paginater extends JPanel {

	private static final int MAX_SHOWED = 5;

	private ImagedButton btnL;
	private ImagedButton btnR;
	private ImagedButton btnLL;
	private ImagedButton btnRR;
	private PaginaterNumber numbers[];

	private int count;
	private int seletedNumber;

	private Action action;

	public Paginater() {
		this.initComponents();
		this.initEvents();

		setCount(0);
	}

	/**
	 * Resets to page 0 and hides the whole control unless there are at least two pages.
	 * setNumber(0) returns early when page 0 is already current or count is 0, so the action runs
	 * only on a real change; the arrow locks and the slot 0 highlight are set here to cover that
	 * case.
	 */
	public void setCount(final int count) {
		this.count = count;
		setNumber(0);

		freezeL(true);
		freezeR(count <= 1);

		setVisible(count > 1);

		if (count > 1) {
			numbers[0].setSelect();
			// Shows slots with a page behind them and hides the rest; count 3 hides slots 3 and 4.
			for (int i = 0; i < numbers.length; i++) {
				numbers[i].setVisible(i < Math.min(count, MAX_SHOWED));
			}
		}
	}

	public void setAction(final Action action) {
		this.action = action;
	}

	private void setNumber(final int cur) {
		// Out-of-range targets and the current page are ignored, which makes a click on the
		// selected slot do nothing.
		if (cur < 0 || cur >= count || getCurrentNumber() == cur) {
			return;
		}

		numbers[seletedNumber].setNormal();

		// With more pages than slots the window slides: count 10, cur 7 takes the middle branch,
		// selecting slot 2 over pages 5 to 9; cur 9 takes the end branch, selecting slot 9 + 5 -
		// 10 = 4 over the same pages; cur 1 selects slot 1 over pages 0 to 4.
		if (count > MAX_SHOWED) {
			final int middle = MAX_SHOWED / 2;
			if (cur < middle) {
				seletedNumber = cur;
				for (int i = 0; i < MAX_SHOWED; i++) {
					numbers[i].setNumber(i);
				}
			} else if (cur >= count - middle) {
				seletedNumber = cur + MAX_SHOWED - count;
				for (int i = 0; i < MAX_SHOWED; i++) {
					numbers[i].setNumber(count - MAX_SHOWED + i);
				}
			} else {
				seletedNumber = middle;
				for (int i = 0; i < MAX_SHOWED; i++) {
					numbers[i].setNumber(cur - middle + i);
				}
			}
		} else {
			seletedNumber = cur;
			for (int i = 0; i < MAX_SHOWED; i++) {
				numbers[i].setNumber(i);
			}
		}

		numbers[seletedNumber].setSelect();

		// The arrows pointing past an end are locked on the first and last pages.
		if (cur == 0) {
			freezeL(true);
			freezeR(false);
		} else if (cur == count - 1) {
			freezeL(false);
			freezeR(true);
		} else {
			freezeL(false);
			freezeR(false);
		}

		if (action != null) {
			action.execute();
		}
	}

	/**
	 * Zero-based page shown in the highlighted slot; with count 0 it still returns that slot's
	 * value, 0 after construction.
	 */
	public int getCurrentNumber() {
		return numbers[seletedNumber].getNumber();
	}

	private void freezeL(final boolean st) {
		btnL.lock(st);
		btnLL.lock(st);
	}

	private void freezeR(final boolean st) {
		btnR.lock(st);
		btnRR.lock(st);
	}

	private void initEvents() {
		btnL.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				// Presses on a locked arrow are dropped; setNumber would also reject a page past
				// either end.
				if (btnL.isLocked()) return;

				setNumber(numbers[seletedNumber].getNumber() - 1);
			}
		});

		btnR.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				if (btnR.isLocked()) return;

				setNumber(numbers[seletedNumber].getNumber() + 1);
			}
		});

		btnLL.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				if (btnLL.isLocked()) return;

				setNumber(0);
			}
		});

		btnRR.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				if (btnRR.isLocked()) return;

				setNumber(count - 1);
			}
		});

		for (int i = 0; i < MAX_SHOWED; i++) {
			final int cur = i;
			numbers[cur].addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent evt) {
					setNumber(numbers[cur].getNumber());
				}
			});
		}
	}

	private void initComponents() {
		// Initialize objects
		btnL = new ImagedButton(SkinResourceBundle.getImage("pg_leftArrow-bundle.png"), 4);
		btnR = new ImagedButton(SkinResourceBundle.getImage("pg_rightArrow-bundle.png"), 4);
		btnLL = new ImagedButton(SkinResourceBundle.getImage("pg_leftDoubleArrow-bundle.png"), 4);
		btnRR = new ImagedButton(SkinResourceBundle.getImage("pg_rightDoubleArrow-bundle.png"), 4);

		// Initialize layout
		final GroupLayout panelLayout = new GroupLayout(this);
		this.setLayout(panelLayout);

		GroupLayout.SequentialGroup sg = panelLayout.createSequentialGroup()
				.addGap(14)
				.addComponent(btnLL)
				.addGap(4)
				.addComponent(btnL);
		GroupLayout.ParallelGroup pg = panelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
				.addComponent(btnLL)
				.addComponent(btnL);
		numbers = new PaginaterNumber[MAX_SHOWED];
		for (int i = 0; i < numbers.length; i++) {
			PaginaterNumber paginaterNumber = new PaginaterNumber(i);
			numbers[i] = paginaterNumber;

			if (i == 0) {
				paginaterNumber.setSelect();
			}

			// Each slot is at least 23 pixels wide and sits between the left and right arrow pairs
			// in one row.
			sg = sg.addComponent(paginaterNumber, 23, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
			pg = pg.addComponent(paginaterNumber, 23, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
		}
		sg = sg.addComponent(btnR)
				.addGap(4)
				.addComponent(btnRR);
		pg = pg.addComponent(btnR)
				.addComponent(btnRR);
		panelLayout.setHorizontalGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(sg)
		);
		panelLayout.setVerticalGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
				.addGroup(pg)
		);
	}

}
