/*
 * Replacement of the maker's layout manager (com.wn.retail.jpos113base.comm): a grid of equal cells
 * in which each component covers a rectangle of cells given by a constraint string.
 */
package com.wn.retail.jpos113base.comm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

/**
 * Divides the container's area (less its insets) into cols x rows equal cells. A component is
 * added with a constraint string such as "x=0 y=1 xs=2 ys=1 ia=3": x and y are the column and row
 * of its top left cell, xs and ys the number of cells it spans, ia an inset in pixels kept free on
 * all four sides inside its cells. Missing keys default to x=0 y=0 xs=1 ys=1 ia=0; a null
 * constraint takes all defaults. A component reaching beyond the given grid widens the grid, so it
 * always stays inside the container.
 * <p>
 * The preferred (minimum) size uses the largest cell any component needs for its preferred
 * (minimum) size and inset, shared out over the cells it spans, times the number of cells.
 */
public class WeightGridLayoutS implements LayoutManager2 {

	private static final class Cell {
		int x = 0;
		int y = 0;
		int xs = 1;
		int ys = 1;
		int ia = 0;
	}

	private final int cols;
	private final int rows;
	private final Map<Component, Cell> cells = new HashMap<Component, Cell>();

	public WeightGridLayoutS(int cols, int rows) {
		if (cols < 1 || rows < 1) {
			throw new IllegalArgumentException("grid needs at least one column and one row: " + cols + "x" + rows);
		}
		this.cols = cols;
		this.rows = rows;
	}

	@Override
	public void addLayoutComponent(Component comp, Object constraints) {
		if (constraints != null && !(constraints instanceof String)) {
			throw new IllegalArgumentException("constraint must be a String like \"x=0 y=0 xs=1 ys=1 ia=0\": "
					+ constraints);
		}
		Cell cell = parse((String) constraints);
		synchronized (comp.getTreeLock()) {
			cells.put(comp, cell);
		}
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
		addLayoutComponent(comp, name);
	}

	@Override
	public void removeLayoutComponent(Component comp) {
		synchronized (comp.getTreeLock()) {
			cells.remove(comp);
		}
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		return layoutSize(parent, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return layoutSize(parent, false);
	}

	@Override
	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	@Override
	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	@Override
	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	@Override
	public void invalidateLayout(Container target) {
		// nothing is cached
	}

	@Override
	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets in = parent.getInsets();
			int width = Math.max(0, parent.getWidth() - in.left - in.right);
			int height = Math.max(0, parent.getHeight() - in.top - in.bottom);
			int gridCols = gridColumns(parent);
			int gridRows = gridRows(parent);
			for (Component comp : parent.getComponents()) {
				if (!comp.isVisible()) {
					continue;
				}
				Cell c = cellOf(comp);
				// cell edges are rounded individually, so neighbouring cells leave no gaps
				int x0 = in.left + edge(c.x, width, gridCols);
				int x1 = in.left + edge(c.x + c.xs, width, gridCols);
				int y0 = in.top + edge(c.y, height, gridRows);
				int y1 = in.top + edge(c.y + c.ys, height, gridRows);
				comp.setBounds(x0 + c.ia, y0 + c.ia, Math.max(0, x1 - x0 - 2 * c.ia), Math.max(0, y1 - y0 - 2 * c.ia));
			}
		}
	}

	private static int edge(int index, int length, int count) {
		return (int) ((long) index * length / count);
	}

	private Dimension layoutSize(Container parent, boolean preferred) {
		synchronized (parent.getTreeLock()) {
			int cellWidth = 0;
			int cellHeight = 0;
			for (Component comp : parent.getComponents()) {
				if (!comp.isVisible()) {
					continue;
				}
				Cell c = cellOf(comp);
				Dimension d = preferred ? comp.getPreferredSize() : comp.getMinimumSize();
				cellWidth = Math.max(cellWidth, ceilDiv(d.width + 2 * c.ia, c.xs));
				cellHeight = Math.max(cellHeight, ceilDiv(d.height + 2 * c.ia, c.ys));
			}
			Insets in = parent.getInsets();
			return new Dimension(cellWidth * gridColumns(parent) + in.left + in.right,
					cellHeight * gridRows(parent) + in.top + in.bottom);
		}
	}

	private static int ceilDiv(int value, int divisor) {
		return (value + divisor - 1) / divisor;
	}

	private int gridColumns(Container parent) {
		int n = cols;
		for (Component comp : parent.getComponents()) {
			Cell c = cellOf(comp);
			n = Math.max(n, c.x + c.xs);
		}
		return n;
	}

	private int gridRows(Container parent) {
		int n = rows;
		for (Component comp : parent.getComponents()) {
			Cell c = cellOf(comp);
			n = Math.max(n, c.y + c.ys);
		}
		return n;
	}

	private Cell cellOf(Component comp) {
		Cell c = cells.get(comp);
		return c != null ? c : new Cell();
	}

	/** parses "x=0 y=1 xs=2 ys=1 ia=3"; keys may come in any order, missing ones keep their default */
	private static Cell parse(String constraints) {
		Cell cell = new Cell();
		if (constraints == null) {
			return cell;
		}
		for (String item : constraints.trim().split("\\s+")) {
			if (item.isEmpty()) {
				continue;
			}
			int eq = item.indexOf('=');
			if (eq <= 0) {
				throw new IllegalArgumentException("bad constraint item '" + item + "' in \"" + constraints + "\"");
			}
			String key = item.substring(0, eq);
			int value;
			try {
				value = Integer.parseInt(item.substring(eq + 1));
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("bad number in '" + item + "' in \"" + constraints + "\"", e);
			}
			int min = key.equals("xs") || key.equals("ys") ? 1 : 0;
			if (value < min) {
				throw new IllegalArgumentException("'" + item + "' below " + min + " in \"" + constraints + "\"");
			}
			switch (key) {
			case "x":
				cell.x = value;
				break;
			case "y":
				cell.y = value;
				break;
			case "xs":
				cell.xs = value;
				break;
			case "ys":
				cell.ys = value;
				break;
			case "ia":
				cell.ia = value;
				break;
			default:
				throw new IllegalArgumentException("unknown key '" + key + "' in \"" + constraints + "\"");
			}
		}
		return cell;
	}
}
