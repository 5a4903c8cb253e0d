/*
 * Previews a PrintLayout by laying the given tiles out into pages with createPaintables and
 * painting one page at a time. The outer panel holds the shared state: tiles, pages and pageIndex.
 * PageView paints pages[pageIndex], and NavigationPanel's buttons move pageIndex through
 * setPageIndex. Any property change of the layout, or a new set of tiles, runs refresh, which
 * rebuilds every page and clamps the current index.
 */
package com.t4l.print.swing;

import com.t4l.awt.Paintable;
import com.t4l.print.PrintLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the printed pages of a PrintLayout, one at a time, with buttons to go through them.
 */
public class PrintLayoutPreviewPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * The previous and next buttons and the label that tells which page is shown.
	 */
	public class NavigationPanel extends JPanel
	{
		private static final long serialVersionUID = 1L;

		JButton prevButton = new JButton("<");
		JButton nextButton = new JButton(">");
		JLabel pageLabel = new JLabel();
		Callable<String> pageLabelCallable;

		NavigationPanel()
		{
			super(new FlowLayout(FlowLayout.CENTER, 6, 2));
			setOpaque(false);
			add(prevButton);
			add(pageLabel);
			add(nextButton);
			prevButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// setPageIndex clamps the index, so a result of -1 becomes 0.
					setPageIndex(pageIndex - 1);
				}
			});
			nextButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					setPageIndex(pageIndex + 1);
				}
			});
		}

		public JButton getPrevButton()
		{
			return prevButton;
		}

		public JButton getNextButton()
		{
			return nextButton;
		}

		public int getPageIndex()
		{
			return pageIndex;
		}

		public int getPageCount()
		{
			return pages.length;
		}

		/**
		 * @param c builds the text of the page label; null shows "page / count".
		 */
		public void setPageLabelCallable(Callable<String> c)
		{
			pageLabelCallable = c;
			updatePageLabelText();
		}

		/**
		 * Refreshes the page label and the enabled state of the buttons.
		 */
		public void updatePageLabelText()
		{
			String text = (pageIndex + 1) + " / " + pages.length;
			if (pageLabelCallable != null)
			{
				try
				{
					// If the callable throws, the stack trace is printed and the default text is
					// kept.
					text = pageLabelCallable.call();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			pageLabel.setText(text);
			// Each button is disabled at its end; with a single page, both are disabled.
			prevButton.setEnabled(pageIndex > 0);
			nextButton.setEnabled(pageIndex < pages.length - 1);
		}
	}

	/**
	 * Paints the shown page, scaled to fit, as a white sheet.
	 */
	class PageView extends JComponent
	{
		private static final long serialVersionUID = 1L;

		PageView()
		{
			setPreferredSize(new Dimension(240, 240));
		}

		protected void paintComponent(Graphics g0)
		{
			Graphics2D g = (Graphics2D) g0.create();
			try
			{
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				int pageWidth = layout.getPageWidth();
				int pageHeight = layout.getPageHeight();
				int margin = 6;
				// Fits the page inside a 6-pixel margin. In a 240 by 240 view, a 612 by 792 page
				// gets min(228/612, 228/792) ≈ 0.288, so a 176 by 228 sheet is drawn at x 32, y 6.
				double scale = Math.min((getWidth() - 2.0 * margin) / pageWidth, (getHeight() - 2.0 * margin) / pageHeight);
				// A view no larger than its margins gives a scale of zero or less, and nothing is
				// painted.
				if (scale <= 0) return;
				int w = (int) (pageWidth * scale);
				int h = (int) (pageHeight * scale);
				int x = (getWidth() - w) / 2;
				int y = (getHeight() - h) / 2;
				// A translucent shadow offset by 2 pixels lies under the white sheet.
				g.setColor(new Color(0, 0, 0, 60));
				g.fillRect(x + 2, y + 2, w, h);
				g.setColor(Color.white);
				g.fillRect(x, y, w, h);
				g.setColor(Color.gray);
				g.drawRect(x, y, w, h);
				// pages is empty until the constructor's first refresh.
				if (pageIndex >= 0 && pageIndex < pages.length)
				{
					// The clip keeps tiles on the sheet; translating before scaling maps page
					// point (0,0) to the sheet's corner.
					g.clipRect(x, y, w, h);
					g.translate(x, y);
					g.scale(scale, scale);
					pages[pageIndex].paint(g, false);
				}
			}
			finally
			{
				g.dispose();
			}
		}
	}

	protected final PrintLayout layout;
	/**
	 * Never null; setPaintables turns null into an empty array.
	 */
	Paintable[] tiles = new Paintable[0];
	Paintable[] pages = new Paintable[0];
	int pageIndex = 0;
	/**
	 * Field initializers run before the constructor body, so both components exist when the
	 * constructor's refresh reaches setPageIndex.
	 */
	final PageView pageView = new PageView();
	final NavigationPanel navigationPanel = new NavigationPanel();

	public PrintLayoutPreviewPanel(PrintLayout layout)
	{
		super(new BorderLayout());
		this.layout = layout;
		add(pageView, BorderLayout.CENTER);
		add(navigationPanel, BorderLayout.SOUTH);
		layout.addPropertyChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				refresh();
			}
		});
		refresh();
	}

	public NavigationPanel getNavigationPanel()
	{
		return navigationPanel;
	}

	public void setNavigationControlsVisible(boolean b)
	{
		navigationPanel.setVisible(b);
	}

	/**
	 * @param tiles the tiles to lay out, as for PrintLayout.createPaintables().
	 */
	public void setPaintables(Paintable[] tiles)
	{
		this.tiles = tiles == null ? new Paintable[0] : tiles;
		refresh();
	}

	void setPageIndex(int index)
	{
		// Clamps to the last page and then to 0, so with no pages the index is 0.
		pageIndex = Math.max(0, Math.min(index, pages.length - 1));
		navigationPanel.updatePageLabelText();
		pageView.repaint();
	}

	/** Lays the tiles out again, as the layout or the tiles changed. */
	void refresh()
	{
		int tilesPerPage = layout.getColumns() * layout.getRows();
		// This is a ceiling division with at least one page, so an empty tile set still shows a
		// blank sheet; for example, 7 tiles in a 2 by 2 layout give (7 + 3) / 4 = 2 pages.
		int pageCount = Math.max(1, (tiles.length + tilesPerPage - 1) / tilesPerPage);
		pages = layout.createPaintables(tiles, 0, pageCount);
		// Reapplying the current index clamps it if the page count shrank and refreshes the label
		// and buttons.
		setPageIndex(pageIndex);
	}
}
